/*
 * decode empties the destination folder, writes each file entry of the jar under it, and returns
 * true only when a cmindex.luc folder results; any I/O error is printed and gives false.
 */
package nlk.IndexServer.index;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

/** Unpacks an uploaded jar into a folder emptied first, which then holds cmindex.luc/ and the place's files. */
public class DecodedIndex {
  private String _jar, _dest;

  public DecodedIndex(String jarPath, String destDir) {
    _jar = jarPath;
    _dest = destDir;
  }

  public boolean decode() {
    File dest = new File(_dest);
    // Emptying the folder first keeps files from an earlier upload out of the result.
    DBTmpDir.clear(dest);
    byte[] b = new byte[8192];
    try {
      JarInputStream in = new JarInputStream(new FileInputStream(_jar));
      try {
        for (ZipEntry e; (e = in.getNextEntry()) != null;) {
          File f = new File(dest, e.getName());
          // Parent folders are made for every entry, since a jar may list files without their
          // folder entries.
          f.getParentFile().mkdirs();
          if (e.isDirectory())
            continue;
          OutputStream out = new FileOutputStream(f);
          for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
          out.close();
        }
      } finally {
        in.close();
      }
      return new File(dest, "cmindex.luc").isDirectory();
    } catch (IOException e) {
      System.out.println("DecodedIndex: cannot unpack " + _jar + ": " + e);
      return false;
    }
  }
}
