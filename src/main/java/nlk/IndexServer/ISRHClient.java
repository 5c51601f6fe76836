/*
 * Sends a place's index or its changes to an index server, and queries it, opening a new socket
 * for each call. upload and ask follow the same path: write a length-prefixed name block, then the
 * payload or the query objects, then read the answer objects. The two sendIndex forms differ only
 * in the mode byte and the payload. The query methods differ in the hit window they send and in
 * whether non-SearchResult objects are filtered out. Across calls only the host, the port and the
 * flag set by init are kept.
 */
package nlk.IndexServer;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import nlk.base.ObjectId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.CMIndex;
import nlk.indexer.CMQueryToken;
import nlk.indexer.IndexChangeTracker;
import nlk.indexer.ResultListener;
import nlk.indexer.SearchResult;
import nlk.resio.PrivServer;

/**
 * The client of an index server, one connection per request (the protocol ThreadedAddIndex
 * reads). Upload: [n][header n bytes][m][sid m bytes][mode T|C|F][payload to the end of the
 * output], answered by the String "success" or "failure". Query: [11|12]["queryThread"|
 * "queryThread2"], then phrase, datatypes, types[, start, count] as objects; the answer is
 * objects up to the end of the stream (SearchResults; Strings for the "containsList" data type),
 * or the String "tooBusy", a refusal thrown to the caller.
 */
public class ISRHClient {

    public ObjectId _indexServerId;
    public String _isHost;
    private int _port;
    private ServerInfo _si;
    private boolean _connected = false;

    public ISRHClient(ServerInfo si) {
        _si = si;
        _isHost = si.getIPAddress();
        _port = si.getPortNumber();
        _indexServerId = new ObjectId(String.valueOf(si.getServerId()));
    }

    public ISRHClient(String hostName, ObjectId indexServerId) {
        _isHost = hostName;
        _indexServerId = indexServerId;
        // The port comes from the local place's setting indexserver.port; if that setting is
        // missing or not numeric, parseInt throws NumberFormatException.
        _port = Integer.parseInt(PrivServer.getPrivServer().getSetting("indexserver.port"));
    }

    /** Checks that the index server answers. */
    public void init() {
        try {
            // The test is only a connect and a close, with no bytes exchanged, so the flag says
            // only that the port accepted a connection at that moment.
            new Socket(_isHost, _port).close();
            _connected = true;
        } catch (IOException e) {
            _connected = false;
        }
    }

    public boolean connected() {
        return _connected;
    }

    public ServerInfo getServerInfoRef() {
        // This is null when the client was built from a host name and an id.
        return _si;
    }

    private static void writeBlock(OutputStream os, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        // The length goes out as a single byte, because write(int) keeps only the low eight bits,
        // so a block reads back whole only if its UTF-8 form is at most 255 bytes; for example
        // "queryThread" sends 11 and "queryThread2" sends 12.
        os.write(b.length);
        os.write(b);
    }

    /** Sends an upload; an answer other than "success" throws. */
    private void upload(String name, String sid, char mode, Object payload) throws Exception {
        Socket s = new Socket(_isHost, _port);
        try {
            OutputStream os = new BufferedOutputStream(s.getOutputStream());
            writeBlock(os, name);
            // When there is no sid, the mode byte follows the name block directly.
            if (sid != null)
                writeBlock(os, sid);
            // 'T' marks a jarred folder and 'C' a Vector of change objects, as chosen by the
            // sendIndex methods.
            os.write(mode);
            if (payload instanceof File)
                jar((File) payload, os);
            else {
                ObjectOutputStream oos = new ObjectOutputStream(os);
                // Any payload that is not a File must be a Vector, or this cast throws.
                Vector v = (Vector) payload;
                for (int i = 0; i < v.size(); i++)
                    oos.writeObject(v.get(i));
                oos.flush();
            }
            os.flush();
            // Half-closing the output marks the end of the payload, which the server reads up to
            // the end of the stream; without it, both sides would wait and the answer read below
            // would block.
            s.shutdownOutput();
            Object r = new ObjectInputStream(s.getInputStream()).readObject();
            if (!"success".equals(r))
                throw new IOException("The index server did not take the upload: " + r);
        } finally {
            s.close();
        }
    }

    /** The index folder as a jar, with the place's MasterACL (macl.obj) and id (id.txt). */
    private void jar(File dir, OutputStream os) throws IOException {
        JarOutputStream jar = new JarOutputStream(os);
        // Entries are named relative to dir, so the folder's own name does not appear in the jar.
        add(jar, dir, "");
        jar.putNextEntry(new ZipEntry("macl.obj"));
        ObjectOutputStream oos = new ObjectOutputStream(jar);
        oos.writeObject(CMIndex.masterAcl);
        // The flush pushes the serialized MasterACL into the macl.obj entry before the next entry
        // begins.
        oos.flush();
        jar.putNextEntry(new ZipEntry("id.txt"));
        jar.write((PrivServer.getPrivServer().getServerIdStr() + "\n").getBytes("UTF-8"));
        // finish, rather than close, ends the jar but leaves the socket stream open for the flush
        // and shutdownOutput in upload.
        jar.finish();
    }

    private static void add(JarOutputStream jar, File f, String path) throws IOException {
        File[] files = f.listFiles();
        // listFiles gives null for a path that is not a readable folder, and then nothing is
        // added.
        for (int i = 0; files != null && i < files.length; i++) {
            String p = path + files[i].getName();
            if (files[i].isDirectory()) {
                // Subfolders recurse with a trailing slash, so a file b inside folder a becomes
                // the entry a/b.
                add(jar, files[i], p + "/");
            } else if (!files[i].getName().endsWith(".lock")) {
                jar.putNextEntry(new ZipEntry(p));
                InputStream in = new FileInputStream(files[i]);
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0;)
                    jar.write(b, 0, n);
                in.close();
            }
        }
    }

    public void sendIndex(String name, String dir, boolean recover, String sid) throws Exception {
        // A full index is sent: the folder dir goes out as a jar with mode 'T'.
        upload(name, sid, 'T', new File(dir));
    }

    public void sendIndex(String name, String dir, boolean recover, String sid, IndexChangeTracker ict)
            throws Exception {
        // Only the change objects taken from the tracker are sent, with mode 'C'.
        upload(name, sid, 'C', ict.startSend());
    }

    private Vector ask(String phrase, Vector datatypes, int start, int count) throws Exception {
        Socket s = new Socket(_isHost, _port);
        Vector ret = new Vector();
        try {
            OutputStream os = new BufferedOutputStream(s.getOutputStream());
            // A negative count picks the short form, which sends no hit window.
            writeBlock(os, count < 0 ? "queryThread" : "queryThread2");
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(phrase);
            oos.writeObject(datatypes);
            // The third object is the empty types list.
            oos.writeObject(new Vector());
            if (count >= 0) {
                oos.writeObject(new Integer(start));
                oos.writeObject(new Integer(count));
            }
            oos.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            // Objects are read until the server closes the stream; the EOFException caught below
            // ends the loop and returns what arrived.
            while (true) {
                Object o = in.readObject();
                if ("tooBusy".equals(o))
                    throw new IOException("The index server " + _isHost + " is too busy");
                ret.add(o);
            }
        } catch (EOFException e) {
            return ret;
        } finally {
            s.close();
        }
    }

    /**
     * Keeps only the SearchResult objects and drops anything else, such as Strings.
     */
    private static Vector hits(Vector v) {
        Vector ret = new Vector();
        for (int i = 0; i < v.size(); i++)
            if (v.get(i) instanceof SearchResult)
                ret.add(v.get(i));
        return ret;
    }

    public Vector indexContainsList() throws Exception {
        Vector dt = new Vector();
        dt.add("containsList");
        // A count of -1 selects queryThread, and the answer is returned unfiltered because it
        // holds Strings.
        return ask("", dt, 0, -1);
    }

    public Vector query(String q) throws Exception {
        return hits(ask(q, new Vector(), 0, -1));
    }

    public int socketQuery(String q, ResultListener listener) throws Exception {
        // Returns only the number of hits of the plain query.
        return query(q).size();
    }

    public Vector query(String q, ResultListener listener, int lastHitNum, int numHits, CMQueryToken token)
            throws Exception {
        // lastHitNum and numHits become the window's start and count; a negative numHits falls
        // back to the short form with no window.
        return hits(ask(q, new Vector(), lastHitNum, numHits));
    }
}
