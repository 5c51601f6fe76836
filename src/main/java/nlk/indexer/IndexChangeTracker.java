package nlk.indexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * The changes of the index not yet sent to the index server, kept in "changes.obj" of the index
 * folder so that they outlive a restart; those being sent move to the sent queue until the send ends.
 */
public class IndexChangeTracker {

    private final File _file;
    private Vector _queue = new Vector();
    private final Vector _sent = new Vector();

    public IndexChangeTracker(String indexPrefixDir) {
        _file = new File(indexPrefixDir, "changes.obj");
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(_file));
            _queue = (Vector) in.readObject();
            in.close();
        } catch (Exception e) {
            // no changes kept yet
        }
    }

    public synchronized void add(IndexChangeDocument change) {
        _queue.add(change);
        save();
    }

    /** Moves the queued changes to the sent queue and returns them. */
    public synchronized Vector startSend() {
        Vector v = new Vector(_queue);
        _sent.addAll(v);
        _queue.clear();
        save();
        return v;
    }

    public synchronized void showQueue() {
        System.out.println("IndexChangeTracker: " + _queue.size() + " changes queued, " + _sent.size() + " being sent");
        for (int i = 0; i < _queue.size(); i++)
            System.out.println("  " + _queue.get(i));
    }

    public synchronized void clear() {
        _queue.clear();
        save();
    }

    public synchronized void clearSentQueue() {
        _sent.clear();
    }

    private void save() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_file));
            out.writeObject(_queue);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
