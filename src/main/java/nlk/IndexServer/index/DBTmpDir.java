package nlk.IndexServer.index;

import EDU.oswego.cs.dl.util.concurrent.Mutex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import nlk.indexer.MasterACL;

/**
   The two folders of one place's index on the index server, "0" and "1": the read folder (named
   by the file "current") serves the searches, the write folder takes the next upload. Each side
   has its MasterACL.
*/
public class DBTmpDir {
  private File _dir;
  private String _read = "0";
  private Mutex _lock = new Mutex();
  private MasterACL _readACL, _writeACL;

  public DBTmpDir(String serverDir) throws IOException {
    _dir = new File(serverDir);
    File current = new File(_dir, "current");
    if (current.exists()) {
      BufferedReader r = new BufferedReader(new FileReader(current));
      _read = "1".equals(r.readLine()) ? "1" : "0";
      r.close();
    }
    new File(getReadDir()).mkdirs();
    new File(getWriteDir()).mkdirs();
    if (!new File(getReadDir()).isDirectory() || !new File(getWriteDir()).isDirectory())
      throw new IOException("Cannot make the folders of " + serverDir);
    writeCurrent();
  }

  private void writeCurrent() throws IOException {
    FileWriter w = new FileWriter(new File(_dir, "current"));
    w.write(_read);
    w.close();
  }

  public String getReadDir() {
    return new File(_dir, _read).getPath();
  }

  public String getWriteDir() {
    return new File(_dir, _read.equals("0") ? "1" : "0").getPath();
  }

  /** Takes the folders for writing an upload. */
  public void useDirs() throws InterruptedException {
    _lock.acquire();
  }

  public void releaseDirs() {
    _lock.release();
  }

  public MasterACL getReadACL() {
    return _readACL;
  }

  public void setReadACL(MasterACL macl) {
    _readACL = macl;
  }

  public void setWriteACL(MasterACL macl) {
    _writeACL = macl;
  }

  /**
     The write side becomes the read side: with swap, the folders too (the old read folder is
     emptied), and always the MasterACL of the last upload or change, if one came.
  */
  public void switchDirs(boolean swap) throws IOException {
    if (swap) {
      _read = _read.equals("0") ? "1" : "0";
      writeCurrent();
      clear(new File(getWriteDir()));
    }
    if (_writeACL != null)
      _readACL = _writeACL;
    _writeACL = null;
  }

  /** Empties a folder (made if missing). */
  static void clear(File f) {
    File[] files = f.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      clear(files[i]);
      files[i].delete();
    }
    f.mkdirs();
  }
}
