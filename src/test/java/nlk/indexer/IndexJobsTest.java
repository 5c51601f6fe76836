/*
 * Runs the index operations and the local and remote queries against one shared test place, which
 * TestPlace.start brings up once before any test. Most tests add or remove documents through
 * DocumentBuilder, CMIndex or the PrivServer notifications. They then check the result through
 * find, which turns the hits of CMQuery.submitLocal into a semicolon-joined list of names. All
 * tests share one index, so a test that adds a document gives it fresh ObjectIds or deletes it
 * afterwards. Tests that rebuild the index wait on TestPlace.waitReady before querying, and
 * reindexing that runs in the background is observed by polling with waitFor.
 */
package nlk.indexer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.dt.NewMsgAddedToDTEvt;
import nlk.indexer.search.PrivateServerSearchWorker;
import nlk.resio.PrivServer;
import nlk.serverManager.ServerListManager;

import org.apache.lucene.index.Term;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the index (I1-I5) and its queries (S6, S8), on a place served by ServerApp. */
public class IndexJobsTest {

    /**
     * Starts the place once for the whole class, because every test below relies on its indexed
     * resources.
     */
    @BeforeClass
    public static void place() throws Exception {
        TestPlace.start();
    }

    /**
     * Builds a string of each hit's name followed by ';', so two hits give "a;b;" and no hits give
     * "". Assertions can then compare a whole result list, including its order.
     */
    static String titles(Vector hits) {
        StringBuffer sb = new StringBuffer();
        // The null check makes a query that returned null (as submitLocal does for "title:(sun")
        // read as no hits instead of throwing.
        for (int i = 0; hits != null && i < hits.size(); i++)
            sb.append(((ResourceSearchResult) hits.get(i)).getName()).append(';');
        return sb.toString();
    }

    static String find(String q) {
        return titles(CMQuery.submitLocal(q));
    }

    /**
     * Polls the query every 100 ms, up to 100 extra tries (about 10 seconds), until the title's
     * presence equals present. It returns the last result either way, so a timeout shows up in the
     * caller's assertion as a mismatch.
     */
    static String waitFor(String q, String title, boolean present) throws Exception {
        String found = find(q);
        for (int i = 0; i < 100 && found.contains(title) != present; i++) {
            Thread.sleep(100);
            found = find(q);
        }
        return found;
    }

    @Test
    public void openedAtStartWithItsFiles() {
        // The index must be ready, and its directory must be the remote/place folder under the
        // place's working directory, with both the version and previousSID.txt files present.
        assertTrue(CMIndex.isReady());
        File prefix = new File(CMIndex.getIndexDir());
        assertEquals(new File(TestPlace._wd, "remote/place"), prefix);
        assertTrue(new File(prefix, "version").exists() && new File(prefix, "previousSID.txt").exists());
        // The test expects no notFinished marker once the index has been opened and built.
        assertFalse(new File(prefix, "notFinished").exists());
    }

    @Test
    public void eachResourceFoundByItsWords() {
        // Each query is chosen to hit exactly one resource kind: plain text, map links and
        // comments, PDF, Word, HTML body and title, URL file, knowledge model and path field. A
        // wrong field mapping therefore shows up as an extra or a missing name.
        assertEquals("notes.txt;", find("photosynthesis AND sugar"));
        assertEquals("Sun.cmap;", find("energy AND gives"));
        assertEquals("Sun.cmap;", find("dispComment:bright"));
        assertEquals("paper.pdf;", find("mitochondria"));
        assertEquals("report.doc;", find("hippopotamus"));
        assertEquals("page.html;", find("title:page"));
        assertEquals("page.html;", find("chlorophyll AND leaves"));
        assertEquals("site.url;", find("forest"));
        assertEquals("Botany;", find("knowledgeModel:x"));
        assertEquals("tree.txt;", find("acorns AND knowledgeModelPath:botany"));
    }

    @Test
    public void changesOfThePlaceReindexed() throws Exception {
        PrivServer ps = PrivServer.getPrivServer();
        // The file is written into the place directory first so TestPlace.find can return its
        // ResourceInfo. The added notification then triggers reindexing, which completes later,
        // hence waitFor.
        TestPlace.write(new File(new File(TestPlace._wd, "place"), "later.txt"), "Volcano erupts");
        ResourceInfo ri = TestPlace.find("later.txt");
        ps.notifyServiceResourceAdded(ps.getRootFolderId(), ri.getResourceId(), null);
        assertEquals("later.txt;", waitFor("volcano", "later.txt", true));
        // The resource is removed from the folder before the deletion is announced. waitFor polls
        // until the title is gone, so "" confirms that the document has left the index.
        ps.deleteResourceFromFolder(ps.getRootFolderId(), ri.getResourceId());
        ps.notifyServiceResourceDeleted(ps.getRootFolderId(), ri.getResourceId(), null);
        assertEquals("", waitFor("volcano", "later.txt", false));
    }

    @Test
    public void discussionMessageIndexed() {
        // The thread gets a fresh resource id and two fresh cached ids, so its message document
        // collides with no other test's document.
        ResourceInfo thread = new ResourceInfo("Talk", "", "", "", null);
        thread.setNewResourceId(new ObjectId());
        thread.setCachedIds(new ObjectId(), new ObjectId());
        // run() is called directly, so the message is indexed on this thread and can be queried at
        // once. As the expected "glaciers;" shows, the hit's name is the subject in lower case.
        new DocumentBuilder(new NewMsgAddedToDTEvt(null, "m1", "Ann", "Glaciers", "ice moves slowly", thread)).run();
        assertEquals("glaciers;", find("glaciers AND dtmsg:x AND slowly"));
    }

    @Test
    public void deletedResourceNoLongerFound() throws Exception {
        ResourceInfo ri = new ResourceInfo("Gone", "", "", "", null);
        ri.setNewResourceId(new ObjectId());
        ri.setCachedIds(new ObjectId(), new ObjectId());
        new DocumentBuilder(new NewMsgAddedToDTEvt(null, "m2", "Bob", "Tundra", "cold", ri)).run();
        assertEquals("tundra;", find("tundra"));
        // CMIndex.delete is given the message's resource id, a fresh id and notes.txt's id. The
        // two assertions that follow expect only the message document to go, with notes.txt still
        // findable.
        CMIndex.delete(ri.getResourceId(), new ObjectId(), TestPlace.find("notes.txt").getResourceId());
        assertEquals("", find("tundra"));
        assertEquals("notes.txt;", find("photosynthesis AND sugar"));
    }

    @Test
    public void upkeep() {
        // The index must stay searchable after optimize, finalizeIndex and dumpIndex.
        // getFieldEntries lists a field's distinct values, and the html field holds only the
        // marker "x".
        CMIndex.optimize();
        CMIndex.finalizeIndex();
        CMIndex.dumpIndex();
        assertTrue(CMIndex.getFieldEntries("mimeType").contains("pdf"));
        assertEquals("[x]", CMIndex.getFieldEntries("html").toString());
        assertEquals("notes.txt;", find("photosynthesis AND sugar"));
    }

    @Test
    public void rebuiltAfterItsFilesRemoved() throws Exception {
        // progress keeps the last reported count and total. The total starts at -1, so a rebuild
        // that never reports leaves {0, -1} and fails the equality check.
        final int[] progress = { 0, -1 };
        CMIndex.addIndexListener(new IndexListener() {
            public void setNumberOfIndexThreads(int n) {
            }

            public void updateThread(int threadIndex, int total) {
            }

            public void updateProgress(int p, int total) {
                progress[0] = p;
                progress[1] = total;
            }
        });
        // The searcher and the writer are closed before the files are deleted. With the directory
        // gone, init(false) finds no index and builds it again from the place, reporting progress
        // to the listener.
        CMIndex.closeSearcher();
        CMIndex.closeIndexWriter();
        File luc = new File(CMIndex.getIndexFileName());
        File[] files = luc.listFiles();
        for (int i = 0; i < files.length; i++)
            files[i].delete();
        luc.delete();
        CMIndex.init(false);
        TestPlace.waitReady();
        // The rebuild must finish with its count equal to its total and must have counted more
        // than 8 resources.
        assertEquals(progress[1], progress[0]);
        assertTrue(progress[1] > 8);
        assertEquals("paper.pdf;", find("mitochondria"));
    }

    @Test
    public void inMemoryIndexSearchedAfterItsRebuild() throws Exception {
        // The setting is made before init(true). The test then expects the index rebuilt in memory
        // to answer both for an existing file and for a message built afterwards.
        PrivServer.getAppSettings().setProperty("index.useRamDirectory", "true");
        CMIndex.init(true);
        TestPlace.waitReady();
        assertEquals("paper.pdf;", find("mitochondria"));
        ResourceInfo ri = new ResourceInfo("Talk", "", "", "", null);
        ri.setNewResourceId(new ObjectId());
        ri.setCachedIds(new ObjectId(), new ObjectId());
        new DocumentBuilder(new NewMsgAddedToDTEvt(null, "m5", "Di", "Fjord", "water", ri)).run();
        assertEquals("fjord;", find("fjord"));
    }

    @Test
    public void localQueryForms() {
        // An unbalanced parenthesis yields null, while an empty query yields an empty Vector, so
        // callers must tell these two cases apart.
        assertNull(CMQuery.submitLocal("title:(sun"));
        assertEquals(0, CMQuery.submitLocal("").size());
        Vector xml = CMQuery.submitLocalXML("mitochondria");
        assertTrue(((String) xml.get(0)).contains("<title>paper.pdf</title>"));
        // The long form is called with -1 and null options, and its final true lets the partial
        // word "mitochond" reach paper.pdf.
        assertEquals("paper.pdf;", titles(CMQuery.submitLocal("mitochond", null, -1, null, null, true)));
        // findDocuments matches one Lucene Term, here the pdf field's marker value "x", and
        // returns the matching documents as results.
        Vector docs = CMQuery.findDocuments(new Term("pdf", "x"));
        assertEquals("paper.pdf;", titles(docs));
    }

    @Test
    public void remotePlaceQueried() throws Exception {
        final String sid = PrivServer.getPrivServer().getServerIdStr();
        // Registering this same place as a server under its own id makes searchServer go over the
        // network back to this process.
        ServerListManager.getInstance().addServer(new ServerInfo("Test place", "", "localhost", "127.0.0.1",
                TestPlace._port, sid, null, "cmapV3", null));
        Vector hits = new Vector();
        assertEquals(1, CMQuery.searchServer(sid, "photosynthesis", hits));
        assertEquals("notes.txt;", titles(hits));
        PrivateServerSearchWorker psw = new PrivateServerSearchWorker("Test place");
        Vector xml = new Vector();
        // searchServerXML returns the number of hits it added. With the same worker, the second
        // call yields 0, and afterwards the worker counts one no-permission result for "Test
        // place", so the worker keeps state across calls.
        assertEquals(1, CMQuery.searchServerXML(sid, "photosynthesis", xml, psw));
        assertEquals(0, CMQuery.searchServerXML(sid, "photosynthesis", xml, psw));
        assertEquals(1, psw.getNoPermNumber("Test place"));
        assertEquals(1, CMQuery.searchServerXML(sid, "photosynthesis", xml, new PrivateServerSearchWorker("p"),
                new CMDocScore()));
        // The query runs on its own thread with a token so it can be cancelled from here. n starts
        // at -1, so a thread that never returns fails the final check.
        final CMQueryToken token = new CMQueryToken();
        final int[] n = { -1 };
        Thread t = new Thread() {
            public void run() {
                n[0] = CMQuery.searchServer(sid, "photosynthesis", new Vector(), token);
            }
        };
        CMIndex.startSearchWrite(); // the place's query waits for it
        t.start();
        Thread.sleep(500);
        CMQuery.cancelQuery(token);
        t.join(5000);
        // The write hold is released only after the join, so the value checked is that of the
        // cancelled query, not that of a query which ran once the index was free.
        CMIndex.finishSearchWrite();
        assertEquals(0, n[0]);
    }

    @Test
    public void indexServerHitsCountedForAListener() throws Exception {
        // Port 0 lets the system choose a free port. The thread keeps accepting until ss is closed
        // in the finally block below.
        final ServerSocket ss = new ServerSocket(0);
        new Thread() { // an index server answering every request with two hits
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        Socket s = ss.accept();
                        // Each connection gets two serialized results. shutdownOutput ends the
                        // stream for the reader, and the request bytes are drained until end of
                        // stream before the socket closes.
                        ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
                        for (int i = 0; i < 2; i++)
                            oos.writeObject(new ResourceSearchResult("far" + i, "", new MIMEType("text/plain"), "s", "p", "r" + i,
                                    new Float(1), null, ""));
                        oos.flush();
                        s.shutdownOutput();
                        while (s.getInputStream().read() >= 0);
                        s.close();
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
        // The indexer module is initialized before the index server of INDEXER_SERVICE_TYPE is
        // registered on the local server's port.
        new IndexerMod().initialize(null);
        ServerInfo is = new ServerInfo("IS", "", "localhost", "127.0.0.1", ss.getLocalPort(), "is", null,
                ServerListManager.INDEXER_SERVICE_TYPE, null);
        ServerListManager.getInstance().addServer(is);
        try {
            Vector result = new Vector();
            // submitAll returns 2, the two hits the server sent, yet the test expects the result
            // vector to stay empty when a ResultListener is passed.
            assertEquals(2, CMQuery.submitAll("photosynthesis", result, null, false, false, new ResultListener() {
            }));
            assertEquals("", titles(result));
        } finally {
            // The server is unregistered and the socket closed even if an assertion fails, so
            // later tests never query it.
            ServerListManager.getInstance().removeServer(is);
            ss.close();
        }
    }
}
