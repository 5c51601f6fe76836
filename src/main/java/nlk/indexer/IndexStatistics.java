/*
 * Measures an index folder. gatherStatistics reads every byte of each file in it, then opens it
 * with Lucene and loads each live document, counting files, bytes, live documents and deleted
 * ones. add sums these counts from several indexes so that one report covers them all.
 */
package nlk.indexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.lucene.index.IndexReader;

/** Reads every file and every document of a Lucene index, and sums what it found. */
public class IndexStatistics {

    private String _label;
    private int _files, _docs, _deleted;
    private long _bytes;

    public IndexStatistics(String indexPath) {
        _label = indexPath;
    }

    public void gatherStatistics() throws IndexCorruptEvt {
        File[] files = new File(_label).listFiles();
        // listFiles gives null when the path is not a readable folder.
        if (files == null)
            throw new IndexCorruptEvt("No index at " + _label, null);
        byte[] buf = new byte[8192];
        IndexReader ir = null;
        try {
            for (int i = 0; i < files.length; i++) {
                FileInputStream in = new FileInputStream(files[i]);
                try {
                    // Each file is read to its end, so a file that cannot be read raises an error;
                    // its length alone is not enough.
                    for (int n; (n = in.read(buf)) > 0;)
                        _bytes += n;
                } finally {
                    in.close();
                }
                _files++;
            }
            ir = IndexReader.open(_label);
            for (int i = 0; i < ir.maxDoc(); i++) {
                if (ir.isDeleted(i))
                    _deleted++;
                else {
                    ir.document(i);
                    _docs++;
                }
            }
        } catch (Exception e) {
            // Any failure, whether in a file or in Lucene, becomes IndexCorruptEvt, and the counts
            // gathered so far stay in the fields.
            throw new IndexCorruptEvt("Cannot read the index at " + _label, e);
        } finally {
            try {
                if (ir != null)
                    ir.close();
            } catch (IOException e) {
            }
        }
    }

    public void add(IndexStatistics other) {
        // The label stays this object's own, so a combined report names only this index.
        _files += other._files;
        _bytes += other._bytes;
        _docs += other._docs;
        _deleted += other._deleted;
    }

    public String report() {
        return "Index " + _label + ": " + _files + " files, " + _bytes + " bytes, " + _docs + " documents, "
                + _deleted + " deleted";
    }
}
