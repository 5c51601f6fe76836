/*
 * Starts an index server and two places as separate Java processes on loopback, captures their
 * output, and drives them from this JVM through the server list, ISRHClient, CMQuery and service
 * requests. start gives each process a free TCP port, and the three share one SLP UDP port. The
 * tests run in name order and share these processes. The folder i6_x2 creates is expected again by
 * x4_x1, which restarts the index server and so sorts last. Progress is judged by polling the
 * captured output and query results, each with a bounded number of retries.
 */
package nlk.IndexServer;

import static org.junit.Assert.*;

import edu.cyverix.io.RequestSender;
import edu.cyverix.utils.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.CMQuery;
import nlk.indexer.IndexerMod;
import nlk.indexer.ResourceSearchResult;
import nlk.resio.ServiceRequest;
import nlk.serverManager.ServerListManager;
import nlk.util.ServerList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * X1-X4, I6 and S7: the index server (ISIndex.main) and two places (ServerApp) in processes of their
 * own on loopback, finding each other by service location; the client (server list, CMQuery) in
 * this JVM, with the places added by hand (places found by location would be searched directly).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IndexServerJobsTest {
    /**
     * As a class rule, the folder lasts for the whole class and holds each process's working
     * directory and properties file.
     */
    @ClassRule public static TemporaryFolder _dir = new TemporaryFolder();
    static Process _is, _a, _b;
    static StringBuffer _isOut;
    static int _isPort, _aPort, _bPort;
    static ISRHClient _client;

    /**
     * The index server is started and awaited before the places, whose properties point at its
     * port.
     */
    @BeforeClass public static void start() throws Exception {
        _isPort = freePort();
        _aPort = freePort();
        _bPort = freePort();
        // The index server and both places share this SLP port and wait 1500 ms; the client's own
        // properties get a different port.
        String common = "slp.port=" + freeUdpPort() + "\nslp.wait=1500\n";
        File is = _dir.newFolder("is");
        write(new File(is, "indexserver.properties"), common + "indexserver.port=" + _isPort + "\n");
        startIS();
        _a = place("A", _aPort, common, "Photosynthesis in the leaves of the oak", _isPort);
        _b = place("B", _bPort, common, "Photosynthesis in algae of the sea", _isPort);
        File client = _dir.newFolder("client");
        write(new File(client, "client.properties"), "slp.port=" + freeUdpPort() + "\n");
        ServerListManager.init(new AppSettings(client, "client.properties"));
        ServerListManager slm = ServerListManager.getInstance();
        slm.addServerListener(ServerListManager.CMAPV3_SERVICE_TYPE, ServerList.getServerList(), 0, 0);
        ServerInfo si = new ServerInfo("IS", "", "localhost", "127.0.0.1", _isPort, "is", null, ServerListManager.INDEXER_SERVICE_TYPE, null);
        slm.addServer(si);
        // Both places are added by hand with their status checked, so the server list knows them
        // without location.
        for (int port : new int[] {_aPort, _bPort}) {
            ServerInfo place = new ServerInfo("", "", "localhost", "127.0.0.1", port, null, null, ServerListManager.CMAPV3_SERVICE_TYPE, null);
            slm.addServer(place);
            slm.checkStatus(place);
        }
        _client = new ISRHClient(si);
        new IndexerMod().initialize(null);
    }

    @AfterClass public static void stop() {
        _is.destroy();
        _a.destroy();
        _b.destroy();
    }

    static void startIS() throws Exception {
        _isOut = new StringBuffer();
        // The index server runs in the "is" folder with "indexes" as its argument; its output goes
        // to a fresh _isOut, so counts made after a restart see only the new process.
        _is = java(new File(_dir.getRoot(), "is"), "nlk.IndexServer.index.ISIndex", _isOut, "indexes");
        await(_isOut, "listening on port", 1);
    }

    static Process place(String name, int port, String common, String text, int isPort) throws Exception {
        File dir = _dir.newFolder(name);
        new File(dir, "place").mkdir();
        write(new File(dir, "place/" + name + ".txt"), text);
        write(new File(dir, "server.properties"), common + "server.port=" + port + "\nserver.name=Place " + name
              + "\nindexserver.hostname=localhost\nindexserver.port=" + isPort
              + "\nindexserver.period=1000\nsendtoindexserver.incremental=true\n");
        StringBuffer out = new StringBuffer();
        Process p = java(dir, "nlk.resio.ServerApp", out, null);
        await(out, "serving on port", 1);
        return p;
    }

    /**
     * Launches main with this JVM's java binary and class path, preferring the surefire property
     * when the tests run under Maven. stderr is merged into stdout. A reader thread appends each
     * output line to out; StringBuffer methods are synchronized, so the test thread can count
     * while lines arrive.
     */
    static Process java(File dir, String main, final StringBuffer out, String arg) throws Exception {
        Vector cmd = new Vector();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        cmd.add(main);
        if (arg != null)
            cmd.add(arg);
        final Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        new Thread() {
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    for (String line; (line = r.readLine()) != null;)
                        out.append(line).append('\n');
                } catch (Exception e) {
                }
            }
        }.start();
        return p;
    }

    static int count(StringBuffer out, String text) {
        int n = 0;
        // The search resumes one character after each match, so overlapping occurrences are
        // counted too.
        for (int i = out.indexOf(text); i >= 0; i = out.indexOf(text, i + 1))
            n++;
        return n;
    }

    static void await(StringBuffer out, String text, int n) throws Exception {
        // Polls every 100 ms for up to 600 rounds, about 60 s, then asserts with the whole output
        // in the message.
        for (int i = 0; i < 600 && count(out, text) < n; i++)
            Thread.sleep(100);
        assertTrue(text + " in\n" + out, count(out, text) >= n);
    }

    /** The names of the hits of the query, once there are n of them. */
    static String names(String q, int n) throws Exception {
        Vector hits = _client.query(q);
        // Queries again every 100 ms for up to 300 rounds until exactly n hits come back; the
        // names are returned even if that count is never reached, so the caller's equality check
        // shows the mismatch.
        for (int i = 0; i < 300 && hits.size() != n; i++) {
            Thread.sleep(100);
            hits = _client.query(q);
        }
        return names(hits);
    }

    static String names(Vector hits) {
        Vector v = new Vector();
        for (int i = 0; i < hits.size(); i++)
            v.add(((ResourceSearchResult) hits.get(i)).getName());
        java.util.Collections.sort(v);
        return v.toString();
    }

    static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /**
     * Binds an ephemeral port, releases it and returns its number, for the child processes to
     * bind.
     */
    static int freeUdpPort() throws Exception {
        DatagramSocket s = new DatagramSocket();
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    @Test public void i6_anUploadTheIndexServerDropsIsSentAgain() throws Exception {
        // Stands in for an index server that takes each connection and closes it without a reply,
        // counting those that send at least one byte. The loop ends when accept throws after
        // dropping.close().
        final ServerSocket dropping = new ServerSocket(0);
        final int[] uploads = {0};
        new Thread() {
            public void run() {
                try {
                    for (Socket s; (s = dropping.accept()) != null; s.close())
                        if (s.getInputStream().read() >= 0)
                            uploads[0]++;
                } catch (Exception e) {
                }
            }
        }.start();
        // Place C uploads every 1000 ms to the dropping socket and has an SLP port of its own; the
        // test expects at least 5 attempts within about 15 s.
        Process c = place("C", freePort(), "slp.port=" + freeUdpPort() + "\n", "Glaciers", dropping.getLocalPort());
        for (int i = 0; i < 150 && uploads[0] < 5; i++)
            Thread.sleep(100);
        c.destroy();
        dropping.close();
        assertTrue("uploads: " + uploads[0], uploads[0] >= 5);
    }

    @Test public void i6_x2_eachPlaceUploadedInFullThenAChangeSentAsDeltas() throws Exception {
        // Both places' full uploads, logged as mode 'T', must be searchable before any change is
        // made.
        assertEquals("[A.txt, B.txt]", names("photosynthesis", 2));
        assertEquals(2, _client.indexContainsList().size());
        assertTrue(count(_isOut, "mode is 'T'") >= 2);
        Hashtable h = new Hashtable();
        h.put("function.name", "createFolder");
        // The accounts list holds one entry: a user name and password pair.
        Vector admin = new Vector(), accounts = new Vector();
        admin.add("admin");
        admin.add("admin");
        accounts.add(admin);
        ObjectId root = (ObjectId) call(h, "getRootFolderId", accounts);
        // h is reused for each call, so keys from earlier calls stay in the request.
        h.put("folder.id", root);
        h.put("resource.info", new ResourceInfo("Volcanoes", "", "", "", new MIMEType("x-nlk-project", "x-binary")));
        call(h, "createFolder", accounts);
        assertEquals("[Volcanoes]", names("volcanoes", 1));
        // Creating a folder on place A must reach the index server as a change, logged as mode
        // 'C'.
        assertTrue(_isOut.toString(), count(_isOut, "mode is 'C'") >= 1);
        h.put("resource.info", new ResourceInfo("Lava.txt", "", "", "", new MIMEType("text/plain")));
        // Writing a resource takes three calls in order: BeginWritingResource returns the write
        // token that writePart and doneWritingResource need.
        h.put("write.token", call(h, "BeginWritingResource", accounts));
        h.put("part.name", "");
        h.put("mime.typeStr", "text/plain");
        h.put("data", "Basalt cools".getBytes());
        call(h, "writePart", accounts);
        call(h, "doneWritingResource", accounts);
        assertEquals("[Lava.txt]", names("basalt", 1));
    }

    /**
     * Names the function, wraps h in a ServiceRequest, adds a new client id and the accounts, and
     * sends it to the "Resource" service of place A.
     */
    static Object call(Hashtable h, String function, Vector accounts) throws Exception {
        h.put("function.name", function);
        ServiceRequest r = new ServiceRequest(h, 5);
        r.put("client.id", new ObjectId());
        r.put("accounts.list", accounts);
        return RequestSender.sendServiceRequest("127.0.0.1", _aPort, "Resource", r);
    }

    @Test public void s7_clientQueryThroughSubmitAllListsHitsOfBothPlaces() throws Exception {
        // Waits up to about 10 s for both places to appear in the shared server list before
        // querying.
        for (int i = 0; i < 100 && ServerList.getServerList().getPlacesList().size() < 2; i++)
            Thread.sleep(100);
        Vector result = new Vector();
        CMQuery.submitAll("photosynthesis", result);
        assertEquals("[A.txt, B.txt]", names(result));
        assertEquals(0, CMQuery.getPrivateServers().size());
    }

    @Test public void x2_anUploadWithAnUnknownModeByteIsAnsweredFailure() throws Exception {
        Socket s = new Socket("127.0.0.1", _isPort);
        OutputStream os = s.getOutputStream();
        // The header matches the upload layout: name length 1, 'p', sid length 1, 's', then mode
        // byte 'X'. shutdownOutput ends the upload so the server can answer.
        os.write(new byte[] {1, 'p', 1, 's', 'X'});
        s.shutdownOutput();
        assertEquals("failure", new ObjectInputStream(s.getInputStream()).readObject());
        s.close();
    }

    @Test public void x4_x1_restartedItLoadsTheStoredIndexesAndAsksThePlacesToResend() throws Exception {
        _is.destroy();
        // The test waits for the old process to exit before touching its stored files.
        _is.waitFor();
        // one place's stored index is older than 3 days: dropped at start, the place is asked to send it again
        File dropped = new File(_dir.getRoot(), "is/indexes").listFiles(f -> f.isDirectory() && !f.getName().equals("tmp"))[0];
        for (String side : new String[] {"0", "1"}) {
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(dropped, side + "/lastUpdate.txt")));
            // The epoch as the last update date puts both sides "0" and "1" of that index far
            // beyond the age limit.
            oos.writeObject(new Date(0));
            oos.close();
        }
        startIS();
        // The report line precedes "listening on port", so it is already captured once startIS
        // returns.
        assertTrue(_isOut.toString(), _isOut.indexOf("Report for 1 indicies") >= 0);
        assertEquals("[A.txt, B.txt]", names("photosynthesis", 2));
        // Both waits count lines of the restarted process only, because startIS replaced _isOut.
        await(_isOut, "Sending notification to server Place", 2);
        await(_isOut, "mode is 'T'", 2);
        assertEquals("[Volcanoes]", names("volcanoes", 1));
    }
}
