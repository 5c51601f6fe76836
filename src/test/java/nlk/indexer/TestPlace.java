/*
 * Builds, once per JVM, a temporary folder named "place" that holds a text file, an HTML page, a
 * .url file, a one-page PDF, a .doc copied from the classpath and a serialized concept map, then
 * runs a server over it and waits for the index. start writes the files and takes a free port for
 * server.properties. It then initialises PrivServer, adds a knowledge-model folder and an
 * admin-only folder with a text file in each, and retypes site.url. Last, it starts ServerApp and
 * polls CMIndex.isReady. The static fields give the tests the working directory and port, and
 * map() builds the stored concept map.
 */
package nlk.indexer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.base.SerializingObjectFreezer;
import nlk.resio.PrivServer;
import nlk.resio.ServerApp;

import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.edit.PDPageContentStream;
import org.pdfbox.pdmodel.font.PDType1Font;

/** A place on disk with one resource of each kind, served by a ServerApp on a free port (once per test run). */
class TestPlace {

    /**
     * Null until start runs, and also the flag that makes every later start call return at once.
     */
    static File _wd;
    /**
     * Read back from a socket bound to port 0, so the system picked a free port; start writes it
     * into server.properties.
     */
    static int _port;
    /**
     * Fixed for the whole JVM run, so a test can look for the resource link that map() attaches to
     * Energy.
     */
    static ObjectId _linkedRid = new ObjectId();

    /**
     * Being synchronized, together with the _wd check, makes callers that arrive at the same time
     * build the place only once.
     */
    static synchronized void start() throws Exception {
        if (_wd != null)
            return;
        _wd = Files.createTempDirectory("index").toFile();
        File place = new File(_wd, "place");
        place.mkdir();
        write(new File(place, "notes.txt"), "Photosynthesis turns light into sugar");
        write(new File(place, "page.html"), "<html><title>Leaves</title><body>chlorophyll</body></html>");
        write(new File(place, "site.url"), "http://localhost/forest\n");
        pdf(new File(place, "paper.pdf"), "Mitochondria produce energy");
        InputStream in = TestPlace.class.getResourceAsStream("report.doc");
        copy(in, new FileOutputStream(new File(place, "report.doc")));
        OutputStream os = new FileOutputStream(new File(place, "Sun.cmap"));
        new SerializingObjectFreezer(os).saveObjectAsNew(map());
        os.close();
        // The socket is closed before the server starts, so the server can bind the same port.
        ServerSocket ss = new ServerSocket(0);
        _port = ss.getLocalPort();
        ss.close();
        write(new File(_wd, "server.properties"), "server.port=" + _port + "\nserver.name=Test place\n");
        // This must come after server.properties is written, because the settings object is given
        // that file by name.
        PrivServer.init(_wd, new edu.cyverix.utils.AppSettings(_wd, "server.properties"));
        PrivServer ps = PrivServer.getPrivServer();
        ObjectId root = ps.getRootFolderId();
        ResourceInfo km = ps.createFolder(root, new ResourceInfo("Botany", "a model of plants", "", "",
                new MIMEType("x-nlk-project", "x-nlk-knowledgemodel")), null);
        // Writes straight into place/Botany, so the createFolder call above must already have made
        // that directory.
        write(new File(new File(place, "Botany"), "tree.txt"), "Oak grows acorns");
        // The ACL lists only the admin principal, and it is applied to the Private folder below.
        ProjectAclInfo acl = new ProjectAclInfo();
        acl.addPrincipal(ProjectAclInfo.ADMIN, "admin");
        ResourceInfo priv = ps.createFolder(root, new ResourceInfo("Private", "", "", "",
                new MIMEType("x-nlk-project", "x-binary")), acl);
        write(new File(new File(place, "Private"), "secret.txt"), "Photosynthesis secret formula");
        // find returns null if CMIndex does not list site.url, and the next line then throws.
        ResourceInfo url = find("site.url");
        ps.setResourceInfo(root, url.getResourceId(), new ResourceInfo("site.url", "a forest site", "", "",
                new MIMEType("text", "x-url")));
        ps.getFolderTOC(km.getResourceId());
        ps.getFolderTOC(priv.getResourceId());
        ServerApp.start(_wd);
        waitReady();
    }

    static void waitReady() throws InterruptedException {
        // Tries 600 times, sleeping 100 ms each time, which is about 60 s, and returns the same
        // way whether or not the index became ready.
        for (int i = 0; i < 600 && !CMIndex.isReady(); i++)
            Thread.sleep(100);
    }

    /**
     * Scans the index's local resources in order and returns the first exact name match, or null
     * when none matches.
     */
    static ResourceInfo find(String name) throws Exception {
        Vector all = CMIndex.getLocalResources(null);
        for (int i = 0; i < all.size(); i++)
            if (((ResourceInfo) all.get(i)).getResourceName().equals(name))
                return (ResourceInfo) all.get(i);
        return null;
    }

    /** Sun -gives-> Energy (with a resource link), Sun -> Planet directly. */
    static ConceptMap map() {
        // Each call returns a new map with fresh ObjectIds; only _linkedRid is shared between
        // calls.
        ConceptMap cm = new ConceptMap(new ObjectId());
        Concept sun = (Concept) node(cm, new Concept(), "Sun"), energy = (Concept) node(cm, new Concept(), "Energy");
        Concept planet = (Concept) node(cm, new Concept(), "Planet");
        Node gives = node(cm, new LinkingPhrase(), "gives");
        connect(cm, sun, gives);
        connect(cm, gives, energy);
        connect(cm, sun, planet);
        sun.put("COMMENT_DISPLAY", "bright star");
        ResourceGroup rg = new ResourceGroup();
        rg.setNodeRef(energy);
        energy.addResourceGroupRef(rg);
        // The link's reference ends in _linkedRid, while its other two ids are random; the link
        // names notes.txt with a text/plain type.
        rg.addResourceLinkRef(new ResourceLink(new ResourceReference(new ObjectId(), new ObjectId(), _linkedRid),
                "notes", "the notes", "notes.txt", new MIMEType("text/plain"), null));
        return cm;
    }

    /**
     * Returns the node it was given, so the caller can cast it. Any node that is not a Concept is
     * cast to LinkingPhrase, and that cast throws ClassCastException for other node kinds.
     */
    private static Node node(ConceptMap cm, Node n, String label) {
        n.setLabel(label);
        n.setConceptMapRef(cm);
        if (n instanceof Concept)
            cm.addConceptRef((Concept) n);
        else
            cm.addLinkingPhraseRef((LinkingPhrase) n);
        return n;
    }

    /**
     * Registers the connection on its source, on its target and on the map, so it can be reached
     * from either end and from the map's list.
     */
    private static void connect(ConceptMap cm, Node a, Node b) {
        Connection c = new Connection(a, b, cm);
        a.addOutgoingConnectionRef(c);
        b.addIncomingConnectionRef(c);
        cm.addConnectionRef(c);
    }

    /**
     * Creates or truncates the file and writes the text as UTF-8 bytes, with no newline added.
     */
    static void write(File f, String text) throws Exception {
        OutputStream os = new FileOutputStream(f);
        os.write(text.getBytes("UTF-8"));
        os.close();
    }

    /**
     * Copies in 8 KB chunks until read returns -1 at the end of the stream, then closes both
     * streams. A null input stream, which getResourceAsStream gives for an absent resource, throws
     * here.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        in.close();
        out.close();
    }

    /**
     * Draws the text once on a single page in Helvetica 12 at (100, 700), measured in PDF points
     * from the lower left corner, then saves to the file's path.
     */
    private static void pdf(File f, String text) throws Exception {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream cs = new PDPageContentStream(doc, page);
        cs.beginText();
        cs.setFont(PDType1Font.HELVETICA, 12);
        cs.moveTextPositionByAmount(100, 700);
        cs.drawString(text);
        cs.endText();
        cs.close();
        doc.save(f.getPath());
        doc.close();
    }
}
