/*
 * Drives the resource tracker end to end inside a running client. start builds the Botany
 * knowledge model on a private server, writes its files and two serialized cmaps that link to each
 * other, to files and to URLs served by a local HTTP server, then launches the application and
 * waits for its index. The tests run in name order and share static state: t01 and t02 open _wnd,
 * later tests build on earlier edits (orphan.txt becomes alone.txt in t10, Star.cmap appears in
 * t11a), and t14 closes the window. Helpers find menu items and components, click them on the
 * event thread, answer option panes and poll, within a bound, until windows or rows appear.
 */
package nlk.resourceTracker.gui;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import core.base.Core;
import core.base.CoreWnd;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nlk.CMapApp;
import nlk.base.*;
import nlk.cmap.CMapWnd;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.indexer.CMIndex;
import nlk.resio.PrivServer;
import nlk.resourceTracker.data.TrackedEntry;
import nlk.resourceTracker.data.TransferableTrackedEntry;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * T1-T14: the tracker of a knowledge model (Botany: two cmaps linking to each other, to files and
 * to URLs; a file nobody links to; two notes.txt) in the client as nlk.CMapApp joins it (Xvfb).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackerJobsTest {
    /**
     * Temporary directory the private server and the client run from; Botany's files live under
     * place/Botany in it.
     */
    static File _client;
    /**
     * Port picked by the local HTTP server; the .url files point to it.
     */
    static int _port;
    /**
     * Read by reflection in start; used to count and destroy windows and to post module events.
     */
    static Core _core;
    static FolderBrowserWnd _views;
    /**
     * Tracker window under test: opened in t01, reopened in t02 and closed in t14.
     */
    static ResourceTrackerWnd _wnd;
    /**
     * Resource infos of Botany keyed by resource name, filled from the folder's TOC in start; t11a
     * adds Star.cmap.
     */
    static Hashtable _ids = new Hashtable();
    /**
     * _sid is the private server's id and _km the Botany folder's id; together with a resource id
     * they form each link's reference in map.
     */
    static ObjectId _sid, _km;

    @BeforeClass
    public static void start() throws Exception {
        // Binds to loopback on port 0, so the system picks a free port. The handler answers 200
        // with no body for /ok and 404 for any other path, which t13 relies on.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                x.sendResponseHeaders(x.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
                x.close();
            }
        });
        http.start();
        _port = http.getAddress().getPort();
        _client = Files.createTempDirectory("tracker").toFile();
        // The private server must be initialized over the temp directory before folders are
        // created in it.
        PrivServer.init(_client, new CMapSettings(_client));
        PrivServer ps = PrivServer.getPrivServer();
        _sid = ps.getServerId();
        // The knowledge model and its Old subfolder are created through the server API, but the
        // files are written straight to disk under place/Botany.
        _km = ps.createFolder(ps.getRootFolderId(), new ResourceInfo("Botany", "", "", "",
                new MIMEType("x-nlk-project", "x-nlk-knowledgemodel")), null).getResourceId();
        ObjectId old = ps.createFolder(_km, new ResourceInfo("Old", "", "", "", new MIMEType("x-nlk-project", "x-binary")), null)
                .getResourceId();
        // files and text are parallel arrays. The two cmaps start empty and are overwritten by map
        // once their ids are known. Old/notes.txt gives a second notes.txt in another folder.
        String[] files = { "notes.txt", "orphan.txt", "site.url", "dead.url", "Sun.cmap", "Moon.cmap", "Old/notes.txt" };
        String[] text = { "leaves", "roots", "http://127.0.0.1:" + _port + "/ok\n", "http://127.0.0.1:" + _port + "/gone\n", "", "", "bark" };
        for (int i = 0; i < files.length; i++)
            write("place/Botany/" + files[i], text[i]);
        // Old's TOC is read but not kept; only the entries of Botany's TOC go into _ids.
        ps.getFolderTOC(old);
        Vector toc = ps.getFolderTOC(_km);
        for (int i = 0; i < toc.size(); i++)
            _ids.put(((ResourceInfo) toc.get(i)).getResourceName(), toc.get(i));
        // Indexes 2 and 3 are site.url and dead.url; they get the MIME type text/x-url, and these
        // are the two rows t03's URLs checkbox tracks.
        for (int i = 2; i < 4; i++)
            ps.setResourceInfo(_km, id(files[i]), new ResourceInfo(files[i], "", "", "", new MIMEType("text", "x-url")));
        // Sun.cmap links to notes.txt and site.url, and through its concept Moon to Moon.cmap.
        // Moon.cmap links back to Sun.cmap and to dead.url. This yields t03's counts: Sun.cmap has
        // 1 in-link and 3 out-links, and Moon.cmap has 1 in-link and 2 out-links.
        map("Sun.cmap", new String[][] { { "Sun", "notes.txt", "site.url" }, { "Moon", "Moon.cmap" } });
        map("Moon.cmap", new String[][] { { "Moon", "Sun.cmap", "dead.url" } });
        // Set before main, so they are in place when the client starts in _client.
        System.setProperty("user.dir", _client.getPath());
        System.setProperty("location.enabled", "false");
        System.setProperty("cache.enabled", "false");
        CMapApp.main(new String[0]);
        // Waits up to 60 s (600 × 100 ms) for the index and carries on even if it never becomes
        // ready.
        for (int i = 0; i < 600 && !CMIndex.isReady(); i++)
            Thread.sleep(100);
        // The last FolderBrowserWnd among the windows becomes _views.
        for (Window w : Window.getWindows())
            if (w instanceof FolderBrowserWnd)
                _views = (FolderBrowserWnd) w;
        // CoreWnd keeps its Core in a private field, so the field is read by reflection.
        Field f = CoreWnd.class.getDeclaredField("_core");
        f.setAccessible(true);
        _core = (Core) f.get(_views);
    }

    /** A map: per concept, its label then the resources it links to (each link labelled "to " + name). */
    static void map(String name, String[][] concepts) throws Exception {
        // Each concept gets a graphical rep 200 units to the right of the previous one (x = 60,
        // 260, …) and one resource group that holds its links.
        ConceptMap cm = new ConceptMap(new ObjectId());
        GraphicalConceptMap gcm = new GraphicalConceptMap(cm);
        for (int i = 0; i < concepts.length; i++) {
            Concept c = new Concept();
            c.setLabel(concepts[i][0]);
            c.setConceptMapRef(cm);
            cm.addConceptRef(c);
            GraphicalConcept gc = new GraphicalConcept(c);
            gc.setX(60 + 200 * i);
            c.addGraphicalRepRef(gcm, gc);
            ResourceGroup rg = new ResourceGroup();
            rg.setNodeRef(c);
            c.addResourceGroupRef(rg);
            // Element 0 is the concept label, so links start at index 1. Each link points at the
            // resource through _sid and _km and takes its MIME type from _ids.
            for (int j = 1; j < concepts[i].length; j++) {
                ResourceInfo ri = (ResourceInfo) _ids.get(concepts[i][j]);
                rg.addResourceLinkRef(new ResourceLink(new ResourceReference(_sid, _km, ri.getResourceId()), "to " + concepts[i][j], "",
                        concepts[i][j], ri.getResourceMIMETypeRef(), null));
            }
        }
        // The map takes the resource info of the file it replaces, and is then frozen over that
        // file on disk.
        cm.setResourceInfoRef((ResourceInfo) _ids.get(name));
        FileOutputStream os = new FileOutputStream(new File(_client, "place/Botany/" + name));
        new SerializingObjectFreezer(os).saveObjectAsNew(cm);
        os.close();
    }

    @Test
    public void t01_theToolsItemOpensATrackerOnlyForAKnowledgeModel() throws Exception {
        // The item is looked up once; its enabled state follows the Views tree selection.
        JMenuItem item = item(_views, "Tools/Resource Tracker");
        // With the Old project folder selected the item is disabled; with the Botany knowledge
        // model selected it is enabled.
        select("Botany", "Old");
        assertFalse(item.isEnabled());
        select("Botany");
        assertTrue(item.isEnabled());
        click(item);
        _wnd = (ResourceTrackerWnd) waitFor(ResourceTrackerWnd.class);
        assertEquals("Resource Tracker - Botany", _wnd.getTitle());
        // A second click must not open another window: exactly one tracker stays registered.
        click(item);
        assertEquals(1, count(_core.getAllWndInstances("ResourceTrackerWnd")));
    }

    @Test
    public void t02_theViewsPopupOpensItToo() throws Exception {
        // Destroys t01's window so the popup has to open a new one.
        _core.destroyWnd(_wnd);
        select("Botany");
        final JTree tree = (JTree) find(_views, JTree.class, null);
        final Rectangle r = tree.getPathBounds(tree.getSelectionPath());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // A right-button press flagged as popup trigger inside the selected row's bounds
                // brings up the Views popup.
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
            }
        });
        JMenuItem item = null;
        // The item is taken from the first showing window that holds a CorePopup.
        for (Window w : Window.getWindows())
            if (item == null && w.isShowing() && find(w, core.base.CorePopup.class, null) != null)
                item = (JMenuItem) find((Container) find(w, core.base.CorePopup.class, null), JMenuItem.class, "Resource Tracker");
        assertTrue(item.isEnabled());
        click(item);
        _wnd = (ResourceTrackerWnd) waitFor(ResourceTrackerWnd.class);
    }

    @Test
    public void t03_submitTracksTheCheckedTypesWithTheirLinkCounts() throws Exception {
        AbstractButton submit = (AbstractButton) find(_wnd, AbstractButton.class, "Submit");
        // With Cmaps unchecked, Submit is disabled. Cmaps is then checked again and URLs added.
        click(find(_wnd, AbstractButton.class, "Cmaps"));
        assertFalse(submit.isEnabled());
        click(find(_wnd, AbstractButton.class, "Cmaps"));
        click(find(_wnd, AbstractButton.class, "URLs"));
        click(submit);
        // Each row reads name, in-links, out-links: the two .url files have one in-link each and
        // no out-links.
        assertRows("Moon.cmap 1 2|Sun.cmap 1 3|dead.url 1 0|site.url 1 0");
        click(find(_wnd, AbstractButton.class, "All"));
        // All adds both notes.txt (Botany's, linked from Sun, and Old's, unlinked) and orphan.txt.
        click(submit);
        assertRows("Moon.cmap 1 2|Sun.cmap 1 3|dead.url 1 0|notes.txt 0 0|notes.txt 1 0|orphan.txt 0 0|site.url 1 0");
    }

    @Test
    public void t03a_theTrackedTableIsFilledInTheEventThread() throws Exception {
        // A Vector, because the listener runs on the event thread while this thread polls it.
        final Vector inEventThread = new Vector();
        TableModelListener l = new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                inEventThread.add(SwingUtilities.isEventDispatchThread());
            }
        };
        _wnd._trackedEntryTable.getEntryTableModel().addTableModelListener(l);
        click(find(_wnd, AbstractButton.class, "Submit"));
        // Waits up to 30 s for two change events; both must have come from the event thread.
        for (int i = 0; i < 300 && inEventThread.size() < 2; i++)
            Thread.sleep(100);
        _wnd._trackedEntryTable.getEntryTableModel().removeTableModelListener(l);
        assertEquals("[true, true]", inEventThread.toString());
    }

    @Test
    public void t04_aRowShowsItsInLinksThenItsOutLinks() throws Exception {
        // Sun.cmap's rows come in-link first (Moon.cmap's link to it), then its three out-links in
        // concept order. Columns 1 to 3 give the cmap, the concept and the link label.
        clickRow(_wnd._trackedEntryTable, "Sun.cmap", 1);
        List links = new ArrayList();
        JTable t = _wnd._resourceLinkEntryTable;
        for (int i = 0; i < t.getRowCount(); i++)
            links.add(t.getModel().getValueAt(i, 1) + "/" + t.getModel().getValueAt(i, 2) + "/" + t.getModel().getValueAt(i, 3));
        assertEquals("[Moon.cmap/Moon/to Sun.cmap, Sun.cmap/Sun/to notes.txt, Sun.cmap/Sun/to site.url, Sun.cmap/Moon/to Moon.cmap]",
                links.toString());
    }

    @Test
    public void t05_theViewMenuFiltersUnusedAndDuplicateResources() throws Exception {
        // Unused rows are those with no in-links: orphan.txt and Old's notes.txt. Duplicate rows
        // are the two notes.txt. Show All restores the seven rows of t03.
        click(item(_wnd, "View/Show Unused Resources"));
        assertRows("notes.txt 0 0|orphan.txt 0 0");
        click(item(_wnd, "View/Show Duplicate Resources"));
        assertRows("notes.txt 0 0|notes.txt 1 0");
        click(item(_wnd, "View/Show All Resources"));
        assertRows("Moon.cmap 1 2|Sun.cmap 1 3|dead.url 1 0|notes.txt 0 0|notes.txt 1 0|orphan.txt 0 0|site.url 1 0");
    }

    @Test
    public void t06_viewOptionsShowAColumn() throws Exception {
        // Nine columns by default; checking Creator adds a tenth at index 6.
        assertEquals(9, _wnd._trackedEntryTable.getColumnCount());
        click(item(_wnd, "View/View Options..."));
        JDialog dlg = (JDialog) waitFor(ViewOptionsDlg.class);
        click(find(dlg, AbstractButton.class, "Creator"));
        click(find(dlg, AbstractButton.class, "OK"));
        // The new column is polled for up to 5 s after OK.
        for (int i = 0; i < 50 && _wnd._trackedEntryTable.getColumnCount() != 10; i++)
            Thread.sleep(100);
        assertEquals("Creator", _wnd._trackedEntryTable.getColumnName(6));
    }

    @Test
    public void t07_aHeaderClickSortsAndTheSelectionFollows() throws Exception {
        final JTable t = _wnd._trackedEntryTable;
        final String[] order = { "" };
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Clicking header 3 sorts by out-links. The order is read in the same event-thread
                // run: five zeros, then from the sixth row (i >= 5) each count with its name,
                // giving 2:Moon.cmap and 3:Sun.cmap.
                Rectangle r = t.getTableHeader().getHeaderRect(3);
                t.getTableHeader().dispatchEvent(new MouseEvent(t.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 3, r.y + 3, 1, false));
                for (int i = 0; i < t.getRowCount(); i++)
                    order[0] += t.getValueAt(i, 3) + (i < 5 ? " " : ":" + t.getValueAt(i, 1) + " ");
            }
        });
        assertEquals("0 0 0 0 0 2:Moon.cmap 3:Sun.cmap ", order[0]);
        // After the sort, clicking Sun.cmap's view row must still select the Sun.cmap entry, so
        // view rows map back to the right model entries.
        clickRow(t, "Sun.cmap", 1);
        assertEquals("Sun.cmap", _wnd.getSelectedTrackedEntry().getResourceInfo().getResourceName());
    }

    @Test
    public void t08_exportWritesTheViewAsTabbedText() throws Exception {
        // With Old selected in Views, the chooser still suggests Botany, the tracked model, as the
        // file name.
        select("Botany", "Old");
        click(item(_wnd, "File/Export To SpreadSheet"));
        final JFileChooser fc = (JFileChooser) find(waitFor(JDialog.class), JFileChooser.class, null);
        // The file is chosen without an extension; the export writes botany.txt.
        final File out = new File(_client, "botany");
        assertEquals("Botany", ((JTextField) find(fc, JTextField.class, null)).getText());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                fc.setSelectedFile(out);
                fc.approveSelection();
            }
        });
        assertEquals("The export is completed.", answer());
        List lines = Files.readAllLines(new File(_client, "botany.txt").toPath());
        // One header line and seven rows. Header fields 0, 1, 2, 6 and 12 are name, linked by,
        // links to, MIME type and size, and each row has 13 tab-separated fields.
        assertEquals(8, lines.size());
        String[] head = ((String) lines.get(0)).split("\t"), row = null;
        for (int i = 1; i < 8; i++)
            if (((String) lines.get(i)).startsWith("Sun.cmap\t"))
                row = ((String) lines.get(i)).split("\t");
        assertEquals("Resource Name Linked By Links To MIME Type Size", head[0] + " " + head[1] + " " + head[2] + " " + head[6] + " " + head[12]);
        assertEquals("1 3 x-cmap/x-storable", row[1] + " " + row[2] + " " + row[6]);
        assertEquals(13, row.length);
    }

    @Test
    public void t09_openOpensTheResourceAndTheLinkedResourceInAMapWindow() throws Exception {
        // A double click on a tracked row opens that resource in a CMapWnd.
        clickRow(_wnd._trackedEntryTable, "Moon.cmap", 2);
        assertEquals("Moon.cmap", ((CMapWnd) waitFor(CMapWnd.class)).getTitle());
        // A single click fills Moon.cmap's links. The link to Sun.cmap is then clicked with counts
        // 1 to 3 before File/Open Resource Link.
        clickRow(_wnd._trackedEntryTable, "Moon.cmap", 1);
        clickRow(_wnd._resourceLinkEntryTable, "to Sun.cmap", 3);
        click(item(_wnd, "File/Open Resource Link"));
        for (int i = 0; i < 100 && count(_core.getAllWndInstances("CMapWnd")) < 2; i++)
            Thread.sleep(100);
        // The second registered CMapWnd is the one opened from the link.
        Enumeration e = _core.getAllWndInstances("CMapWnd");
        e.nextElement();
        assertEquals("Sun.cmap", ((CMapWnd) e.nextElement()).getTitle());
    }

    @Test
    public void t10_aResourceIsRenamedAndDescribedInTheTableAndItsProperties() throws Exception {
        // orphan.txt is first described through the properties dialog, where answer fills the name
        // and description fields. Only the description is checked, since the name is edited again
        // below.
        clickRow(_wnd._trackedEntryTable, "orphan.txt", 1);
        click(item(_wnd, "File/Edit Resource Properties"));
        answer("lonely.txt", "unused");
        assertEquals("unused", PrivServer.getPrivServer().getResourceInfo(id("orphan.txt")).getResourceDescription());
        TrackedEntry te = _wnd.getSelectedTrackedEntry();
        // The table model is addressed through the entry's index in the view data.
        int row = _wnd._trackedEntryTable.getViewData().indexOf(te);
        // The padded name is stored trimmed as alone.txt, both on the server and in the tracked
        // entry. _ids still finds the resource under orphan.txt, because only its name changed.
        _wnd._trackedEntryTable.getEntryTableModel().setValueAt(" alone.txt ", row, 1);
        _wnd._trackedEntryTable.getEntryTableModel().setValueAt("nobody's", row, 9);
        assertEquals("alone.txt nobody's", PrivServer.getPrivServer().getResourceInfo(id("orphan.txt")).getResourceName() + " "
                + PrivServer.getPrivServer().getResourceInfo(id("orphan.txt")).getResourceDescription());
        assertEquals("alone.txt", te.getResourceInfo().getResourceName());
    }

    @Test
    public void t11_aLinkLabelIsRenamedInsideItsCmap() throws Exception {
        // Row 0 of site.url's links is Sun's link to it. Row 2 of Moon.cmap's links is its
        // out-link to dead.url, which follows the in-link from Sun and the link to Sun.cmap.
        clickRow(_wnd._trackedEntryTable, "site.url", 1);
        _wnd._resourceLinkEntryTable.getModel().setValueAt("forest site", 0, 3);
        clickRow(_wnd._trackedEntryTable, "Moon.cmap", 1);
        _wnd._resourceLinkEntryTable.getModel().setValueAt("dead site", 2, 3);
        // The labels are read back from the saved cmaps, so the renames reached the files.
        assertEquals("[to notes.txt, forest site, to Moon.cmap]", labels("Sun.cmap").toString());
        assertEquals("[to Sun.cmap, dead site]", labels("Moon.cmap").toString());
    }

    @Test
    public void t11a_aLinkLabelIsRenamedInACmapMadeWithNewCmap() throws Exception {
        select("Botany");
        // Star.cmap is created through the Views File menu; answer types its name.
        click(item(_views, "File/New Cmap..."));
        answer("Star.cmap");
        CMapWnd star = null;
        // Polls up to 30 s for a CMapWnd titled Star.cmap.
        for (int n = 0; n < 300 && star == null; n++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                star = w instanceof CMapWnd && "Star.cmap".equals(((CMapWnd) w).getTitle()) ? (CMapWnd) w : star;
        // Added to _ids so id and labels can find Star.cmap.
        _ids.put("Star.cmap", star.getResourceReader().getResourceInfo());
        clickRow(_wnd._trackedEntryTable, "site.url", 1);
        CMapComponent comp = star.getCMapComponentInFocus();
        // Posts an event that adds the selected site.url entry's transfer data to Star's map; the
        // map is then saved and the tracker resubmitted.
        _core.postModuleEvt(new nlk.event.cmap.CMapAddResourcesEvt(null, (Vector) new TransferableTrackedEntry(_wnd.getSelectedTrackedEntry()).getTransferData(null),
                comp.getGraphicalConceptMapRef(), comp));
        click(item(star, "File/Save"));
        // Fixed 3 s wait for the save before tracking again.
        Thread.sleep(3000);
        click(find(_wnd, AbstractButton.class, "Submit"));
        // Star.cmap now has one out-link and site.url has two in-links; orphan.txt shows under its
        // new name.
        assertRows("Moon.cmap 1 2|Star.cmap 0 1|Sun.cmap 1 3|alone.txt 0 0|dead.url 1 0|notes.txt 0 0|notes.txt 1 0|site.url 2 0");
        clickRow(_wnd._trackedEntryTable, "Star.cmap", 1);
        // Star's only link is row 0 of its links.
        _wnd._resourceLinkEntryTable.getModel().setValueAt("star site", 0, 3);
        assertEquals("[star site]", labels("Star.cmap").toString());
        _core.destroyWnd(star);
    }

    /**
     * Reads a cmap from the private server and lists the names of its links, walking concepts,
     * then their resource groups, then their links.
     */
    static List labels(String map) throws Exception {
        ConceptMap cm = (ConceptMap) PrivServer.getPrivServer().getResourceReader(_km, id(map)).readResource();
        List l = new ArrayList();
        for (Enumeration c = cm.getConceptRefs(); c.hasMoreElements();)
            for (Enumeration g = ((Concept) c.nextElement()).getResourceGroupRefs(); g.hasMoreElements();)
                for (Enumeration r = ((ResourceGroup) g.nextElement()).getResourceLinkRefs(); r.hasMoreElements();)
                    l.add(((ResourceLink) r.nextElement()).getResourceName());
        return l;
    }

    @Test
    public void t12_showFileOpensAViewsWindowOnTheFolder() throws Exception {
        // Show Resource File and Show Resource Link File each open a Views window; together with
        // the one from start that makes three.
        clickRow(_wnd._trackedEntryTable, "Sun.cmap", 1);
        click(item(_wnd, "File/Show Resource File"));
        clickRow(_wnd._resourceLinkEntryTable, "to notes.txt", 3);
        click(item(_wnd, "File/Show Resource Link File"));
        for (int i = 0; i < 100 && count(_core.getAllWndInstances("FolderBrowserWnd")) < 3; i++)
            Thread.sleep(100);
        assertEquals(3, count(_core.getAllWndInstances("FolderBrowserWnd")));
    }

    @Test
    public void t13_validateUrlAsksTheServerOfTheUrl() throws Exception {
        // Only single-URL validation is on the menu; there is no Validate Links... item.
        assertNull(find(_wnd.getJMenuBar(), JMenuItem.class, "Validate Links..."));
        clickRow(_wnd._trackedEntryTable, "site.url", 1);
        click(item(_wnd, "Tools/Validate URL"));
        // site.url points to /ok, answered with 200. dead.url points to /gone, answered with 404.
        assertEquals("The URL of \"site.url\" is valid.", answer());
        clickRow(_wnd._trackedEntryTable, "dead.url", 1);
        click(item(_wnd, "Tools/Validate URL"));
        assertEquals("The URL of \"dead.url\" is not valid: the server answered with an error.", answer());
    }

    @Test
    public void t13a_trackingWhileTheIndexIsNotReadyGivesAnEmptyTableAndClosesItsProgress() throws Exception {
        // Clears the index's private ready flag by reflection so Submit runs before the index is
        // ready, then restores the flag after 1 s.
        Field ready = CMIndex.class.getDeclaredField("_ready");
        ready.setAccessible(true);
        ready.set(null, false);
        click(find(_wnd, AbstractButton.class, "Submit"));
        Thread.sleep(1000);
        ready.set(null, true);
        // The table must stay empty and no progress dialog may be left showing.
        assertRows("");
        assertNull(waitGone(core.util.CoreProgressDialog.class));
        // With the index ready again, Submit refills the table (polled until 7 rows), and its
        // progress dialog must close as well.
        click(find(_wnd, AbstractButton.class, "Submit"));
        for (int i = 0; i < 100 && _wnd._trackedEntryTable.getRowCount() < 7; i++)
            Thread.sleep(100);
        assertNull(waitGone(core.util.CoreProgressDialog.class));
    }

    /**
     * Polls up to 10 s. The first pass always runs, and the loop stops once no window of the type
     * is showing. It returns the last showing one found, or null, so assertNull means the window
     * closed.
     */
    static Window waitGone(Class type) throws Exception {
        Window shown = null;
        for (int n = 0; n < 100 && (n == 0 || shown != null); n++, Thread.sleep(100)) {
            shown = null;
            for (Window w : Window.getWindows())
                shown = type.isInstance(w) && w.isShowing() ? w : shown;
        }
        return shown;
    }

    @Test
    public void t14_aTrackedResourceDroppedOnANodeIsLinkedToItAndCloseClosesTheWindow() throws Exception {
        // The first registered CMapWnd is Moon.cmap's from t09; the last GraphicalConcept among
        // its entities becomes the drop target.
        CMapWnd map = (CMapWnd) _core.getAllWndInstances("CMapWnd").nextElement();
        final CMapComponent comp = map.getCMapComponentInFocus();
        GraphicalConcept moon = null;
        for (Enumeration e = comp.getGraphicalConceptMapRef().getGraphicalEntityRefs(); e.hasMoreElements();) {
            Object o = e.nextElement();
            moon = o instanceof GraphicalConcept ? (GraphicalConcept) o : moon;
        }
        Rectangle r = moon.getBounds(comp.getDrawingContext());
        // The drop point is the centre of the concept's bounds, converted from map to component
        // coordinates.
        final Point p = comp.MapToComponent(new Point(r.x + r.width / 2, r.y + r.height / 2));
        clickRow(_wnd._trackedEntryTable, "site.url", 1);
        final Transferable data = new TransferableTrackedEntry(_wnd.getSelectedTrackedEntry());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The drop event overrides getTransferable to hand over the tracked site.url entry
                // with a link action, so no native drag is needed.
                comp.getDropTarget().drop(new DropTargetDropEvent(comp.getDropTarget().getDropTargetContext(), p, DnDConstants.ACTION_LINK,
                        DnDConstants.ACTION_LINK) {
                    public Transferable getTransferable() {
                        return data;
                    }
                });
            }
        });
        List names = new ArrayList();
        // The concept's resource groups must now hold a link whose reference has site.url's id.
        for (Enumeration g = moon.getNodeRef().getResourceGroupRefs(); g.hasMoreElements();)
            for (Enumeration l = ((ResourceGroup) g.nextElement()).getResourceLinkRefs(); l.hasMoreElements();)
                names.add(((ResourceLink) l.nextElement()).getResourceReferenceRef().getResourceId());
        assertTrue(names.contains(id("site.url")));
        // After File/Close, up to 5 s are allowed for the window to stop being displayable; then
        // the core must list no tracker.
        click(item(_wnd, "File/Close"));
        for (int i = 0; i < 50 && _wnd.isDisplayable(); i++)
            Thread.sleep(100);
        assertEquals(0, count(_core.getAllWndInstances("ResourceTrackerWnd")));
    }

    /**
     * Looks up the resource id by name in _ids; a name not in it throws NullPointerException.
     */
    static ObjectId id(String name) {
        return ((ResourceInfo) _ids.get(name)).getResourceId();
    }

    /** Waits until the tracked table shows these rows ("name in out", sorted, joined by |). */
    static void assertRows(String expected) throws Exception {
        // Polls up to 30 s. It walks a clone of the view data, so a table update during the walk
        // does not affect this loop.
        String rows = null;
        for (int i = 0; i < 300 && !expected.equals(rows); i++, Thread.sleep(100)) {
            List l = new ArrayList();
            Vector v = (Vector) _wnd._trackedEntryTable.getViewData().clone();
            for (int j = 0; j < v.size(); j++) {
                TrackedEntry te = (TrackedEntry) v.get(j);
                l.add(te.getResourceInfo().getResourceName() + " " + te.getInLinkNum() + " " + te.getOutLinkNum());
            }
            // Sorting makes the check independent of the table's row order; an empty view gives
            // the empty string.
            Collections.sort(l);
            rows = String.join("|", l);
        }
        assertEquals(expected, rows);
    }

    /** Clicks (count times) the first row that shows text (read in the event thread, as the sorter wants). */
    static void clickRow(final JTable t, final String text, final int count) throws Exception {
        final int[] row = { -1 };
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Column 0 is skipped. Once a row matches, the outer loop stops, so the first
                // matching row is used.
                for (int i = 0; i < t.getRowCount() && row[0] < 0; i++)
                    for (int c = 1; c < t.getColumnCount(); c++)
                        row[0] = text.equals(String.valueOf(t.getValueAt(i, c))) ? i : row[0];
                if (row[0] < 0)
                    return;
                t.setRowSelectionInterval(row[0], row[0]);
                Rectangle b = t.getCellRect(row[0], 1, true);
                // Dispatches count clicks with click counts 1, 2, …, count, so a count of 2 ends
                // in a double click.
                for (int c = 1; c <= count; c++)
                    t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, b.x + 2, b.y + 2, c, false, MouseEvent.BUTTON1));
            }
        });
        // Fails with the text as its message when no row matched.
        assertTrue(text, row[0] >= 0);
    }

    static void select(String... path) throws Exception {
        final JTree tree = (JTree) find(_views, JTree.class, null);
        // Starts at the root's first child; each name in path is then looked for among the
        // children of the node found before it.
        TreeNode node = (TreeNode) ((TreeNode) tree.getModel().getRoot()).getChildAt(0);
        for (int k = 0; k < path.length; k++) {
            TreeNode next = null;
            // Expands the parent on the event thread and retries for up to 30 s until a child with
            // that name appears.
            for (int n = 0; n < 300 && next == null; n++, Thread.sleep(100)) {
                final TreeNode parent = node;
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        tree.expandPath(pathOf(parent));
                    }
                });
                for (int i = 0; i < node.getChildCount(); i++)
                    if (node.getChildAt(i).toString().equals(path[k]))
                        next = node.getChildAt(i);
            }
            // When the name is missing, the message lists the children that are present.
            assertNotNull(path[k] + " in " + java.util.Collections.list(node.children()), next);
            node = next;
        }
        final TreePath p = pathOf(node);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                tree.setSelectionPath(p);
            }
        });
    }

    /**
     * Builds the path from the root down by recursing to the parent first.
     */
    static TreePath pathOf(TreeNode n) {
        return n.getParent() == null ? new TreePath(n) : pathOf(n.getParent()).pathByAddingChild(n);
    }

    /**
     * Walks the menu bar one name at a time, searching a JMenu's popup menu for the next name. An
     * unmatched name leaves m unchanged, and when several items share a name, the last one wins.
     */
    static JMenuItem item(CoreWnd w, String path) {
        MenuElement m = w.getJMenuBar();
        for (String name : path.split("/"))
            for (MenuElement e : (m instanceof JMenu ? ((JMenu) m).getPopupMenu() : m).getSubElements())
                if (e instanceof JMenuItem && name.equals(((JMenuItem) e).getText()))
                    m = e;
        return (JMenuItem) m;
    }

    /** Clicks later in the event thread: a handler may show a modal dialog. */
    static void click(final Component c) throws Exception {
        // The click is queued with invokeLater, so a modal dialog it opens doesn't block the test
        // thread. After 300 ms, an empty invokeAndWait returns once the events queued before it
        // have run.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ((AbstractButton) c).doClick(0);
            }
        });
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Returns the first showing window of the type, polling for up to 30 s, or fails.
     */
    static Window waitFor(Class type) throws Exception {
        for (int n = 0; n < 300; n++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return w;
        fail("no " + type);
        return null;
    }

    /** Answers the option pane showing: types the texts into its fields, presses OK; gives its message. */
    static String answer(String... texts) throws Exception {
        // Uses the first showing JDialog that holds a JOptionPane. The texts go into its text
        // fields in component order, and the message is read after OK is clicked.
        for (int n = 0; n < 300; n++, Thread.sleep(100))
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w instanceof JDialog && w.isShowing() ? (JOptionPane) find(w, JOptionPane.class, null) : null;
                if (pane == null)
                    continue;
                List fields = new ArrayList();
                all(pane, fields);
                for (int i = 0; i < texts.length; i++)
                    ((JTextField) fields.get(i)).setText(texts[i]);
                click(find(pane, AbstractButton.class, "OK"));
                return String.valueOf(pane.getMessage());
            }
        fail("no dialog");
        return null;
    }

    /**
     * Collects text fields depth first; it does not descend into a text field.
     */
    static void all(Container c, List fields) {
        for (Component k : c.getComponents())
            if (k instanceof JTextField)
                fields.add(k);
            else if (k instanceof Container)
                all((Container) k, fields);
    }

    /**
     * Depth-first search that goes through a JMenu's menu components. When text is given, the
     * match is compared with the component's AbstractButton text.
     */
    static Component find(Container c, Class type, String text) {
        for (Component k : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
                return k;
            Component found = k instanceof Container ? find((Container) k, type, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Consumes the enumeration while counting it.
     */
    static int count(Enumeration e) {
        int n = 0;
        for (; e.hasMoreElements(); e.nextElement())
            n++;
        return n;
    }

    /**
     * Creates any missing parent folders, then writes the text as UTF-8, replacing an existing
     * file.
     */
    static void write(String name, String text) throws Exception {
        File f = new File(_client, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }
}
