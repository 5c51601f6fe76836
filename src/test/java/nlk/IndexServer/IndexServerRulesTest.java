/*
 * Runs an ISIndex inside this JVM over a temporary root seeded with stored indexes, serving each
 * accepted connection with a ThreadedAddIndex. Tests exercise it through raw upload sockets and an
 * ISRHClient. doc, index and stored build Lucene indexes as a place's upload leaves them. jar
 * packs one into the body of a full ('T') upload, and changes serializes IndexChangeDocuments for
 * a delta ('C') upload. All tests share the server and root, so each upload uses its own place
 * name (p1 to p4).
 */
package nlk.IndexServer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import nlk.IndexServer.index.ISIndex;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.CMapAnalyzer;
import nlk.indexer.IndexChangeDocument;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** X5 and the rules of the index server, on an ISIndex in this JVM with its listener. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IndexServerRulesTest {
    static File _root;
    static ISIndex _isi;
    static int _port;
    static ISRHClient _client;
    static final long DAY = 24 * 3600 * 1000L;

    /**
     * The stored indexes must exist before ISIndex is built, since its constructor reads the root:
     * "fresh" is 2 days old, "stale" 4, and "broken" has an empty "0" folder. The root is the
     * "indexes" child of a temp folder, whose parent also holds the p1 to p4 sources and the merge
     * output.
     */
    @BeforeClass public static void start() throws Exception {
        _root = new File(Files.createTempDirectory("is").toFile(), "indexes");
        stored("fresh", 2, "sun", "{ |Sun|c1 } { |Energy|c2 } ");
        stored("stale", 4, "moon", "");
        new File(_root, "broken/0").mkdirs();
        _isi = new ISIndex(_root.getPath());
        final ServerSocket ss = new ServerSocket(0);
        _port = ss.getLocalPort();
        new Thread() {
            public void run() {
                try {
                    // Each connection gets its own ThreadedAddIndex with a running number; the
                    // loop ends only if accept throws.
                    for (int n = 0; ; n++)
                        new ThreadedAddIndex(ss.accept(), n, _isi).start();
                } catch (Exception e) {
                }
            }
        }.start();
        _client = new ISRHClient(new ServerInfo("IS", "", "localhost", "127.0.0.1", _port, "is", null, "indexer", null));
    }

    static Document doc(String rid, String words, String concepts) {
        Document d = new Document();
        // Values follow names in pairs; every field is stored and tokenized, and "words" carries
        // the text the queries match.
        String[] f = {"rid", rid, "sid", "x", "pid", "p", "title", rid, "words", words, "mimeType", "text/plain",
                      "idConcepts", concepts, "idPhrases", "{ |gives|l1 } ", "out", "{ |Sun|c1 } { |gives|l1 } { |Energy|c2 }"};
        for (int i = 0; i < f.length; i += 2)
            d.add(new Field(f[i], f[i + 1], Field.Store.YES, Field.Index.TOKENIZED));
        return d;
    }

    /** A stored index as a place's upload leaves it, last updated days ago. */
    static void stored(String name, int days, String words, String concepts) throws Exception {
        // The index sits in side "0" of the place's folder. lastUpdate.txt holds a serialized Date
        // days * DAY + 1 s in the past, so 4 days becomes 4 days and a second.
        File dir = new File(_root, name + "/0");
        index(dir, doc(name, words, concepts));
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(dir, "lastUpdate.txt")));
        oos.writeObject(new Date(System.currentTimeMillis() - days * DAY - 1000));
        oos.close();
    }

    static void index(File dir, Document d) throws Exception {
        // The create flag true makes Lucene start a new index at this path, so indexing p4 again
        // replaces u1 with u2.
        IndexWriter iw = new IndexWriter(new File(dir, "cmindex.luc").getPath(), new CMapAnalyzer(), true);
        iw.addDocument(d);
        iw.close();
    }

    static byte[] jar(File dir) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(bytes);
        File[] files = new File(dir, "cmindex.luc").listFiles();
        for (int i = 0; i < files.length; i++) {
            jar.putNextEntry(new ZipEntry("cmindex.luc/" + files[i].getName()));
            jar.write(Files.readAllBytes(files[i].toPath()));
        }
        jar.close();
        return bytes.toByteArray();
    }

    static Object upload(String name, String sid, char mode, byte[] payload) throws Exception {
        Socket s = new Socket("127.0.0.1", _port);
        OutputStream os = s.getOutputStream();
        // Header: one length byte, from the low 8 bits OutputStream.write keeps, then the name's
        // bytes; the same for sid, then the mode byte and the payload. shutdownOutput marks its
        // end before the serialized reply is read.
        os.write(name.length());
        os.write(name.getBytes());
        os.write(sid.length());
        os.write(sid.getBytes());
        os.write(mode);
        os.write(payload);
        s.shutdownOutput();
        Object reply = new ObjectInputStream(s.getInputStream()).readObject();
        s.close();
        return reply;
    }

    static byte[] changes(IndexChangeDocument... icds) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // All changes go into one object stream, in the order they are passed.
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        for (IndexChangeDocument icd : icds)
            oos.writeObject(icd);
        oos.close();
        return bytes.toByteArray();
    }

    @Test public void indexesOlderThanThreeDaysAndBrokenOnesAreDroppedAtStart() throws Exception {
        assertTrue(_isi.contains("fresh"));
        // The stale and broken indexes must be gone from the index and the broken folder from
        // disk.
        assertFalse(_isi.contains("stale") || _isi.contains("broken") || new File(_root, "broken").exists());
        assertEquals(1, _client.query("sun").size());
        assertEquals(0, _client.query("moon").size());
    }

    @Test public void deltasAreAppliedInOrder() throws Exception {
        File dir = new File(_root.getParentFile(), "p1");
        index(dir, doc("r1", "alpha", ""));
        assertEquals("success", upload("p1", "p1", 'T', jar(dir)));
        Date now = new Date();
        // Only order-preserving application leaves r1 with "beta" alone. Deletes before adds would
        // let r2 "gamma" survive; adds before deletes would remove "beta" with r1.
        assertEquals("success", upload("p1", "p1", 'C', changes(new IndexChangeDocument("del", new Term("rid", "r1"), now, 1),
            new IndexChangeDocument("add", doc("r1", "beta", ""), now), new IndexChangeDocument("add", doc("r2", "gamma", ""), now),
            new IndexChangeDocument("del", new Term("rid", "r2"), now, 1))));
        assertEquals(1, _client.query("beta").size());
        assertEquals(0, _client.query("alpha").size() + _client.query("gamma").size());
    }

    @Test public void uploadOfAnIndexThatCannotBeFinalizedIsAnsweredFailure() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(bytes);
        // A single entry whose bytes are not a Lucene index.
        jar.putNextEntry(new ZipEntry("cmindex.luc/segments_1"));
        jar.write("not an index".getBytes());
        jar.close();
        assertEquals("failure", upload("p3", "p3", 'T', bytes.toByteArray()));
    }

    @Test public void moreThanFifteenConcurrentQueriesAreRefused() throws Exception {
        final Vector answers = new Vector();
        // Holding the update lock keeps the 15 queries open on the server until the count reaches
        // 15. The 16th then arrives while they are all in progress.
        _isi.getUpdateLock();
        try {
            for (int i = 0; i < 15; i++)
                new Thread() {
                    public void run() {
                        try {
                            answers.add(_client.query("sun"));
                        } catch (Exception e) {
                        }
                    }
                }.start();
            for (int i = 0; i < 100 && ThreadedAddIndex.getNumQueries() < 15; i++)
                Thread.sleep(50);
            try {
                _client.query("sun");
                // Reached only if the refusal came back as a result instead of an IOException.
                fail("the refusal was taken for hits");
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("too busy"));
            }
        } finally {
            // Releasing the lock lets the 15 held queries finish; each should find the one "sun"
            // document of "fresh".
            _isi.releaseUpdateLock();
        }
        for (int i = 0; i < 100 && answers.size() < 15; i++)
            Thread.sleep(50);
        assertEquals(15, answers.size());
        assertEquals(1, ((Vector) answers.get(0)).size());
    }

    @Test public void aFullIndexSentWithinTheMinimumIntervalIsAppliedOnceItHasPassed() throws Exception {
        File dir = new File(_root.getParentFile(), "p4");
        index(dir, doc("u1", "copper", ""));
        // With a 3000 ms minimum, the second upload is answered failure yet applied once the
        // interval has passed, so "zinc" is polled for up to about 8 s.
        ThreadedAddIndex.setMinUpdateInterval(3000);
        try {
            assertEquals("success", upload("p4", "p4", 'T', jar(dir)));
            index(dir, doc("u2", "zinc", ""));
            assertEquals("failure", upload("p4", "p4", 'T', jar(dir)));
            for (int i = 0; i < 80 && _client.query("zinc").size() == 0; i++)
                Thread.sleep(100);
            assertEquals(1, _client.query("zinc").size());
        } finally {
            // The interval is reset to -1 even on failure so later tests upload freely.
            ThreadedAddIndex.setMinUpdateInterval(-1);
        }
    }

    @Test public void admin_x5_statsMergeDumpsAndThrottle() throws Exception {
        assertNotNull(_isi.getSInfo("fresh").stats);
        _isi.mergeIndices();
        // The merge is written beside the root, in its parent's "merge" folder.
        IndexReader merged = IndexReader.open(new File(_root, "../merge").getPath());
        assertTrue(merged.numDocs() >= 1);
        merged.close();
        _isi.dumpConceptsAndLinkingPhrases();
        // The dumps come from the "out" and concept fields of "fresh": concepts one per line, and
        // propositions as "Sun gives Energy".
        assertTrue(new String(Files.readAllBytes(new File(_root, "concepts.out").toPath())).contains("Sun\nEnergy\n"));
        assertTrue(new String(Files.readAllBytes(new File(_root, "props.out").toPath())).contains("Sun gives Energy"));
        assertTrue(new ISIndex(_root.getPath()).contains("fresh")); // a start with the dumps in the root
        File dir = new File(_root.getParentFile(), "p2");
        index(dir, doc("q1", "delta", ""));
        // A 60 s minimum makes an immediate second full upload of p2 fail.
        ThreadedAddIndex.setMinUpdateInterval(60000);
        try {
            assertEquals("success", upload("p2", "p2", 'T', jar(dir)));
            assertEquals("failure", upload("p2", "p2", 'T', jar(dir)));
        } finally {
            ThreadedAddIndex.setMinUpdateInterval(-1);
        }
    }
}
