/*
 * Checks the rules the index keeps, on the shared place started by TestPlace.start. It covers the
 * fields each resource kind gets and how hits a user may not read are dropped within a result
 * window. It also covers when a Mom map, propositions and incremental changes are indexed, and how
 * an older version file leads to a rebuild. Some tests change global state (CMIndex._indexProps,
 * app settings, the version file). The propositions test puts its change back in a finally block
 * so the other tests see the place's documents unchanged.
 */
package nlk.indexer;

import static org.junit.Assert.*;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.SerializingObjectFreezer;
import nlk.event.dt.NewMsgAddedToDTEvt;
import nlk.resio.PrivServer;

import org.apache.lucene.index.Term;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the index jobs rest on. */
public class IndexRulesTest {

    @BeforeClass
    public static void place() throws Exception {
        TestPlace.start();
    }

    /**
     * Looks up a resource's documents by its rid term and asserts there is exactly one, so
     * duplicates left by reindexing fail here.
     */
    private static ResourceSearchResult doc(String name) throws Exception {
        Vector v = CMQuery.findDocuments(new Term("rid", TestPlace.find(name).getResourceId().toString()));
        assertEquals(name, 1, v.size());
        return (ResourceSearchResult) v.get(0);
    }

    /**
     * Builds the credentials as a Vector holding one [user, password] Vector, the shape
     * submitLocal takes for accounts.
     */
    private static Vector accounts(String user, String password) {
        Vector a = new Vector(), all = new Vector();
        a.add(user);
        a.add(password);
        all.add(a);
        return all;
    }

    @Test
    public void fieldsOfEachResourceKind() throws Exception {
        ResourceSearchResult cmap = doc("Sun.cmap");
        assertEquals("x", cmap.getIndexedData("cmap"));
        assertEquals("x-cmap/x-storable", cmap.getIndexedData("mimeType"));
        assertEquals("Test place", cmap.getIndexedData("server"));
        assertEquals("visible", cmap.getIndexedData("readStatus"));
        assertTrue(cmap.getIndexedData("links").contains("gives"));
        // The map's cmap:x marker is combined with phrase queries on the inLinks and outLinks
        // fields, each allowing a slop of 1.
        assertEquals("Sun.cmap;", IndexJobsTest.find("cmap:x AND inLinks:\"planet 1\"~1 AND outLinks:\"sun 2\"~1"));
        assertEquals(1, cmap.getConceptResources().size());
        // Each concept resource entry is one delimited string. The test looks for the linked
        // resource's id right after '*' and followed by ",|notes|,".
        assertTrue(((String) cmap.getConceptResources().get(0)).contains("*" + TestPlace._linkedRid + ",|notes|,"));
        assertEquals("Sun.cmap;", IndexJobsTest.find("cmap:x AND conceptResource:" + TestPlace._linkedRid));
        assertEquals("x", doc("notes.txt").getIndexedData("plain"));
        assertEquals("x", doc("page.html").getIndexedData("html"));
        assertEquals("x", doc("site.url").getIndexedData("url"));
        assertEquals("x", doc("report.doc").getIndexedData("msword"));
        assertEquals("x", doc("paper.pdf").getIndexedData("pdf"));
        assertEquals("x", doc("Botany").getIndexedData("knowledgeModel"));
        ResourceSearchResult secret = doc("secret.txt");
        // secret.txt in the Private folder is indexed as hidden, with the Private folder's id
        // among its parents and its full folder path.
        assertEquals("hidden", secret.getIndexedData("readStatus"));
        ResourceInfo priv = TestPlace.find("Private");
        assertTrue(secret.getIndexedData("parents").contains(priv.getResourceId().toString()));
        assertEquals("/place/Private/secret.txt", secret.getIndexedData("folderPath"));
    }

    @Test
    public void deniedHitsLeftOutWithinTheWindow() {
        // Without accounts both files come back, secret.txt first. With a window of 1, guest gets
        // notes.txt instead because secret.txt is left out, while admin gets secret.txt, the first
        // hit.
        assertEquals("secret.txt;notes.txt;", IndexJobsTest.find("photosynthesis"));
        Vector guest = accounts("guest", "guest");
        assertEquals("notes.txt;", IndexJobsTest.titles(CMQuery.submitLocal("photosynthesis", null, 1, guest, null)));
        assertEquals("secret.txt;", IndexJobsTest.titles(
                CMQuery.submitLocal("photosynthesis", null, 1, accounts("admin", "admin"), null)));
        // With -1 there is no window, so admin receives both hits.
        assertEquals(2, CMQuery.submitLocal("photosynthesis", null, -1, accounts("admin", "admin"), null).size());
    }

    @Test
    public void momIndexedOnce() throws Exception {
        PrivServer ps = PrivServer.getPrivServer();
        FileOutputStream os = new FileOutputStream(new File(new File(TestPlace._wd, "place"), "Mom.cmap"));
        // The map is saved as a new file in the place and then marked with momFolderRef through
        // setResourceInfo, so the builder treats it as a Mom map.
        new SerializingObjectFreezer(os).saveObjectAsNew(TestPlace.map());
        os.close();
        ResourceInfo ri = TestPlace.find("Mom.cmap");
        ri.put("momFolderRef", ps.getRootFolderId());
        ps.setResourceInfo(ps.getRootFolderId(), ri.getResourceId(), ri);
        // The existing document is deleted first, so doc() finds exactly one document after the
        // rebuild.
        CMIndex.delete(new Term("rid", ri.getResourceId().toString()));
        new DocumentBuilder(ri.getResourceId().toString()).run();
        assertEquals("x", doc("Mom.cmap").getIndexedData("mom"));
    }

    @Test
    public void propositionsNotFoundUnlessAskedFor() throws Exception {
        String rid = TestPlace.find("Sun.cmap").getResourceId().toString();
        // _indexProps is static, so the finally block resets it and reindexes Sun.cmap without
        // propositions. Otherwise title:sun would keep returning two hits in later tests.
        CMIndex._indexProps = true;
        try {
            new DocumentBuilder(rid).run();
            // With propositions on, title:sun is expected to return Sun.cmap twice, and
            // proposition documents are found through cmProp and their numbered fields.
            assertEquals("Sun.cmap;Sun.cmap;", IndexJobsTest.find("title:sun"));
            assertTrue(CMQuery.submitLocal("cmProp:x AND field1:sun AND field3:energy").size() > 0);
        } finally {
            CMIndex._indexProps = false;
            CMIndex.delete(new Term("rid", rid));
            new DocumentBuilder(rid).run();
        }
    }

    @Test
    public void olderIndexVersionRebuilt() throws Exception {
        // Writing an older version into the version file makes init(false) set reset and rebuild.
        // After waitReady, a second init finds the current version and leaves reset false.
        BufferedWriter w = new BufferedWriter(new FileWriter(new File(CMIndex.getIndexDir(), "version")));
        w.write("1.7");
        w.close();
        CMIndex.init(false);
        assertTrue(CMIndex.reset);
        TestPlace.waitReady();
        CMIndex.init(false);
        assertFalse(CMIndex.reset);
    }

    @Test
    public void deltasRecordedOnlyWhenEnabled() throws Exception {
        ResourceInfo ri = new ResourceInfo("Talk", "", "", "", null);
        ri.setNewResourceId(new ObjectId());
        ri.setCachedIds(new ObjectId(), new ObjectId());
        new DocumentBuilder(new NewMsgAddedToDTEvt(null, "m3", "Cy", "Steppe", "grass", ri)).run();
        // No change tracker exists until sendtoindexserver.incremental is set and init runs again.
        // After that, one add and one delete are recorded, in that order.
        assertNull(CMIndex.getICT());
        PrivServer.getAppSettings().setProperty("sendtoindexserver.incremental", "true");
        CMIndex.init(false);
        new DocumentBuilder(new NewMsgAddedToDTEvt(null, "m4", "Cy", "Savanna", "grass", ri)).run();
        CMIndex.delete(new Term("rid", ri.getResourceId().toString()));
        Vector sent = CMIndex.getICT().startSend();
        assertEquals(2, sent.size());
        assertEquals("add", ((IndexChangeDocument) sent.get(0)).getOperation());
        assertEquals("del", ((IndexChangeDocument) sent.get(1)).getOperation());
    }
}
