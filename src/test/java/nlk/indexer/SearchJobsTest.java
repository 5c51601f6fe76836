/*
 * Exercises the search features through the running application. It starts a ServerApp process and
 * a websearch.WebSearchServer process that share one UDP service-location port, then launches
 * CMapApp with its working directory set to a client folder. It saves a small map named Sky and
 * opens search windows from the Tools menus and the popups of the map and Views windows. The
 * static state (the core, the map window, its component, three nodes and the Views tree) is set
 * once in start and read by every test. Swing is driven through invokeAndWait and invokeLater, and
 * the tests poll with timeouts for windows to appear and for the status text to end with "results"
 * before reading hits.
 */
package nlk.indexer;

import static org.junit.Assert.*;

import core.base.Core;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.util.EventSynchronizer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Vector;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import nlk.CMapApp;
import nlk.acl.xml.XmlProfileHelper;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapWnd;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.PlaceNode;
import nlk.folderBrowser.ViewNode;
import nlk.resio.PrivServer;
import nlk.util.CMapComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * S1-S5, S9, S10 through SearchMod as nlk.CMapApp loads it (under Xvfb), with a place served by a
 * ServerApp process and the web-search stand-in, both found by service location; then the rules.
 */
public class SearchJobsTest {
    /**
     * Holds the srv, client and pages folders, and is removed after the class.
     */
    @ClassRule public static TemporaryFolder _dir = new TemporaryFolder();
    /**
     * The two child processes, both destroyed in stop.
     */
    static Process _place, _web;
    static Core _core;
    static CMapWnd _map;
    static CMapComponent _comp;
    /**
     * _sun and _energy are concepts and _gives is the linking phrase between them; tests use them
     * to build selections.
     */
    static GraphicalNode _sun, _energy, _gives;
    static FBTree _tree;

    @BeforeClass
    public static void start() throws Exception {
        File srv = _dir.newFolder("srv"), client = _dir.newFolder("client"), pages = _dir.newFolder("pages");
        new File(srv, "place/Docs").mkdirs();
        new File(client, "place/Projects").mkdirs();
        TestPlace.write(new File(srv, "place/Docs/readme.txt"), "The Sun gives energy");
        TestPlace.write(new File(client, "place/notes.txt"), "Sun notes");
        TestPlace.write(new File(client, "place/Projects/plan.txt"), "Sun plan");
        TestPlace.write(new File(pages, "sun.html"), "<html><title>The Sun</title><body>The Sun gives energy</body></html>");
        TestPlace.write(new File(pages, "moon.txt"), "Moon and Sun");
        TestPlace.write(new File(pages, "planet.txt"), "Planet");
        // The UDP socket is opened only to obtain a free port number. Both processes and the
        // client get it as slp.port so they find each other.
        DatagramSocket udp = new DatagramSocket();
        int slp = udp.getLocalPort();
        udp.close();
        // The server's name, "Far Place", is the label later looked up in the Views tree and in
        // getServers.
        TestPlace.write(new File(srv, "server.properties"), "server.port=" + freePort() + "\nserver.name=Far Place\nslp.port=" + slp + "\n");
        TestPlace.write(new File(client, "cmap.properties"), "slp.port=" + slp + "\n");
        // The surefire class path is preferred when present, so the child processes load the same
        // classes as the test.
        String java = System.getProperty("java.home") + "/bin/java", cp = System.getProperty("surefire.test.class.path",
                System.getProperty("java.class.path"));
        _place = new ProcessBuilder(java, "-cp", cp, "nlk.resio.ServerApp").directory(srv).redirectErrorStream(true)
                .redirectOutput(new File(srv, "log")).start();
        _web = new ProcessBuilder(java, "-Dslp.port=" + slp, "-cp", cp, "websearch.WebSearchServer", pages.getPath())
                .redirectErrorStream(true).redirectOutput(new File(pages.getParentFile(), "weblog")).start();
        // The server must log "serving on port" before its id can be read. The admin principal is
        // then added for that server id in the client's profile.
        waitFor(new File(srv, "log"), "serving on port");
        XmlProfileHelper.getXmlProfileHelper(client.getPath()).addPrincipal("admin", "admin",
                new ObjectId(read(new File(srv, "place/.nlk/server.id")).trim()));
        waitFor(new File(pages.getParentFile(), "weblog"), "serving on port");
        // Both properties are set before CMapApp.main, so the application starts in the client
        // folder with caching off.
        System.setProperty("user.dir", client.getPath());
        System.setProperty("cache.enabled", "false");
        CMapApp.main(new String[0]);
        _core = SearchMod.getCore();
        // The first FolderBrowserWnd instance holds the Views tree used by the Views tests.
        _tree = (FBTree) find((Container) _core.getAllWndInstances("FolderBrowserWnd").nextElement(), FBTree.class);
        ConceptMap cm = new ConceptMap(new ObjectId());
        GraphicalConceptMap gcm = new GraphicalConceptMap(cm);
        // Builds the map Sun, gives, Energy, with the three joined by two connections, plus a
        // Planet concept that has no connections.
        _sun = node(gcm, new Concept(), "Sun");
        _energy = node(gcm, new Concept(), "Energy");
        _gives = node(gcm, new LinkingPhrase(), "gives");
        node(gcm, new Concept(), "Planet");
        connect(cm, _sun, _gives);
        connect(cm, _gives, _energy);
        ResourceInfo ri = new ResourceInfo("Sky", "", "guest", "guest", new MIMEType("x-cmap", "x-storable"));
        cm.setResourceInfoRef(ri);
        PrivServer ps = PrivServer.getPrivServer();
        EventSynchronizer sync = new EventSynchronizer(_core, null);
        // The map is saved to the local root folder through a SaveResourceEvt, and go waits for
        // the SaveResourceRepEvt. A null exception in the reply means the save went through.
        sync.addEventToPost(new SaveResourceEvt(null, ps.getServerId(), ps.getRootFolderId(), ri, "guest", "guest", cm, null, true));
        sync.addExpectedReplyEvent(new SaveResourceRepEvt());
        sync.go(0, 17);
        assertNull(((SaveResourceRepEvt) sync.getReplyEvent())._exception);
        _map = (CMapWnd) _core.createWnd("CMapWnd", false);
        _map.showCMap(gcm, null);
        _map.setVisible(true);
        _comp = _map.getCMapComponentInFocus();
        // Polls every 500 ms for up to 90 seconds until ready() holds.
        for (long end = System.currentTimeMillis() + 90000; !ready(); sleep(500))
            assertTrue("the places, the index and the stand-in are not ready", System.currentTimeMillis() < end);
    }

    /**
     * Ready means four things: the local index finds Sky, submitAll reaches readme.txt on the far
     * place, at least one web search server is known, and Far Place shows in the Views tree.
     */
    static boolean ready() throws Exception {
        Vector local = CMQuery.submitLocal("sky"), far = new Vector();
        CMQuery.submitAll("readme", far);
        return local != null && local.size() > 0 && names(far).contains("readme.txt")
                && nlk.wsServer.util.WSServerUtil.getServers().size() > 0 && find(_tree, "Far Place") != null;
    }

    @AfterClass
    public static void stop() {
        _place.destroy();
        _web.destroy();
    }

    @Test
    public void s1_theMapWindowsItemsSearchTheSelection() throws Exception {
        // The map window's items quote the selected concept labels into the query and search at
        // once.
        select(_sun, _energy);
        SearchWnd sw = open(menu(_map, "Cmaps, Resources, and Web Information..."));
        assertEquals("\"Sun\" \"Energy\"", sw._sp._queryField.getText().trim());
        Vector found = results(sw);
        // The combined item returns local, far-place and web hits. The resources-only item leaves
        // out the web page "The Sun", and the web item returns only the two web hits.
        assertTrue(found.toString(), found.containsAll(v("Sky", "notes.txt", "readme.txt", "The Sun", "moon.txt")));
        found = results(open(menu(_map, "Cmaps and Resources...")));
        assertTrue(found.containsAll(v("Sky", "readme.txt")) && !found.contains("The Sun"));
        found = results(open(menu(_map, "Web Information...")));
        assertEquals(v("The Sun", "moon.txt"), found);
        // a double click opens a result: the stored map comes up in a map window
        int maps = count("CMapWnd");
        // The results sit in the second JTable the walk meets. The row of Sky is found by its
        // position in _hits.
        final JTable table = (JTable) find(sw, JTable.class, 1);
        final int row = names(sw._hits).indexOf("Sky");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Rectangle r = table.getCellRect(row, 0, true);
                // A MOUSE_CLICKED event with a click count of 2, just inside the cell's corner,
                // acts as the double click.
                table.dispatchEvent(new java.awt.event.MouseEvent(table, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2,
                        r.y + 2, 2, false));
            }
        });
        // Success is one more CMapWnd than before the click, polled for up to 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; count("CMapWnd") == maps; sleep(200))
            assertTrue(System.currentTimeMillis() < end);
    }

    @Test
    public void s2_theViewsWindowsItemsAndPopupItemsOpenAnEmptyWindow() throws Exception {
        // From the Views menu, the items open with an empty query and no search. The expressions i
        // < 2 and i != 1 give the checkbox states: cmaps on for the first two items, web off only
        // for the second.
        String[] items = { "Cmaps, Resources, and Web Information...", "Cmaps and Resources...", "Web Information..." };
        for (int i = 0; i < items.length; i++) {
            SearchWnd sw = open(menu(views(), items[i]));
            sleep(500);
            assertEquals("", sw._sp._queryField.getText());
            assertEquals(i < 2, sw._rp._cmapCheckBox.isSelected());
            assertEquals(i != 1, sw._rp._webCheckBox.isSelected());
            // A status of a single space means no search has run.
            assertTrue(sw._hits.isEmpty() && sw._status.getText().equals(" "));
        }
        items = new String[] { "Cmaps, Resources, and Web Information...", "Web Information Containing the Selection..." };
        for (int i = 0; i < items.length; i++) {
            // The Views popup items open with both sources checked and an empty query.
            SearchWnd sw = open(popup("FolderBrowserWndPopup", _tree, items[i]));
            assertTrue(sw._rp._cmapCheckBox.isSelected() && sw._rp._webCheckBox.isSelected() && sw._sp._queryField.getText().equals(""));
        }
    }

    @Test
    public void s3_theMapPopupsSearchTheSelection() throws Exception {
        select(_sun, _energy);
        // The concept popup offers a resources-only search of the selection and a web-only search,
        // and the web-only search returns just "The Sun".
        Vector found = results(open(popup("CMapWndConceptPopup", _comp, "Cmaps and Resources Containing the Selection...")));
        assertTrue(found.containsAll(v("Sky", "readme.txt")) && !found.contains("The Sun"));
        assertEquals(v("The Sun"), results(open(popup("CMapWndConceptPopup", _comp, "Web Information Containing the Selection..."))));
        SearchWnd sw = open(popup("CMapWndMultipleEntitiesPopup", _comp, "Web Information Related to the Selection and the Cmap..."));
        // The related-to-selection item wraps the quoted labels in parentheses.
        assertEquals("(\"Sun\" \"Energy\" )", sw._sp._queryField.getText());
        assertEquals(v("The Sun", "moon.txt"), results(sw));
        found = results(open(popup("CMapWndMultipleEntitiesPopup", _comp, "Cmaps, Resources, and Web Information...")));
        assertTrue(found.containsAll(v("Sky", "readme.txt", "The Sun")));
        // With only the linking phrase selected, Sky, readme.txt and "The Sun" must appear but not
        // notes.txt, whose text lacks "gives".
        select(_gives);
        found = results(open(popup("CMapWndLinkingPhrasePopup", _comp, "Cmaps, Resources, and Web Information...")));
        assertTrue(found.toString(), found.containsAll(v("Sky", "readme.txt", "The Sun")) && !found.contains("notes.txt"));
    }

    @Test
    public void s4_theViewsPopupSearchesInTheSelectedFoldersAndPlaces() throws Exception {
        // Selecting a local folder and a remote place restricts the search to their folder ids and
        // to their server ids, in selection order, and fills two rows of the location table.
        PlaceNode far = (PlaceNode) find(_tree, "Far Place");
        ViewNode projects = find(_tree, "Projects");
        selectInViews(projects, far);
        SearchWnd sw = open(popup("FolderBrowserWndPopup", _tree, "Cmaps and Resources in..."));
        assertEquals(v(projects.getResourceInfo().getResourceId().toString(), far.getPlaceInfo().getRootFolderInfo().getResourceId()
                .toString()), sw._rp._folderRestriction);
        assertEquals(v(PrivServer.getPrivServer().getServerId().toString(), far.getServerInfo().getServerId()), sw._rp._serverRestriction);
        assertTrue(sw._rp._myCmapsRestriction && sw._rp._placesRestriction && sw._rp.restrictSearchButton.isSelected());
        assertEquals(2, sw._rp._locationTable.getRowCount());
        assertEquals("\"Projects\" on My Cmaps", sw._rp._locationTable.getValueAt(0, 0).toString());
        // The search is started by hand here. Only plan.txt under Projects and readme.txt on the
        // far place match "sun".
        sw._sp.setQueryField("sun");
        sw._sp.startSearch(false);
        assertEquals(v("plan.txt", "readme.txt"), results(sw));
        // with nothing selected the window opens on My Cmaps, the node last selected, and does not search
        selectInViews();
        sw = open(popup("FolderBrowserWndPopup", _tree, "Cmaps and Resources in..."));
        // The pause lets any search begin before the test checks that hits stay empty and that
        // only the cmaps source is checked.
        sleep(500);
        assertTrue(sw._rp._cmapCheckBox.isSelected() && !sw._rp._placesCheckBox.isSelected() && sw._hits.isEmpty());
    }

    @Test
    public void s5_resetIndexRebuildsTheIndexBehindItsProgressDialog() throws Exception {
        // Records the window event ids of the dialog titled "Rebuilding the index" as they pass
        // through the AWT event queue.
        final Vector seen = new Vector();
        java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(new java.awt.event.AWTEventListener() {
            public void eventDispatched(java.awt.AWTEvent e) {
                if (e.getSource() instanceof JDialog && "Rebuilding the index".equals(((JDialog) e.getSource()).getTitle()))
                    seen.add(new Integer(e.getID()));
            }
        }, java.awt.AWTEvent.WINDOW_EVENT_MASK);
        // run() posts the click through invokeLater. The loop therefore waits up to 60 seconds for
        // the dialog to close, and then checks that it had opened and that the rebuilt index finds
        // the local resources.
        menu(views(), "Reset Index...").run();
        for (long end = System.currentTimeMillis() + 60000; !seen.contains(new Integer(java.awt.event.WindowEvent.WINDOW_CLOSED)); sleep(100))
            assertTrue(seen.toString(), System.currentTimeMillis() < end);
        assertTrue(seen.contains(new Integer(java.awt.event.WindowEvent.WINDOW_OPENED)));
        assertTrue(names(CMQuery.submitLocal("sun")).containsAll(v("Sky", "notes.txt", "plan.txt")));
    }

    @Test
    public void s9_aWebSearchIsAnsweredByTheStandIn() throws Exception {
        SearchWnd sw = open(menu(views(), "Web Information..."));
        sw._sp.setQueryField("sun energy");
        sw._sp.startSearch(false);
        assertEquals(v("The Sun"), results(sw));
        // Web hits are String arrays whose second element is the page address, here ending in
        // /sun.html.
        assertTrue(((String[]) sw._hits.get(0))[1].endsWith("/sun.html"));
    }

    @Test
    public void s10_theHelpers() throws Exception {
        SearchMod mod = (SearchMod) SearchMod.getModule();
        Vector servers = mod.getServers();
        // getServers must list Far Place first and two servers in all.
        assertEquals("Far Place", servers.get(0));
        assertEquals(2, servers.size());
        assertTrue(mod.getResourcesInFolder(PrivServer.getPrivServer().getRootFolderId().toString()).containsAll(
                v("plan.txt", "Projects", "notes.txt", "Sky")));
        // parseCR turns a delimited string into tab-separated fields. In this example b is
        // dropped, and e, f and g come right after a, before c and d.
        assertEquals("a\te\tf\tg\tc\td", mod.parseCR("a|b,c*d,e,f,g"));
    }

    // ---- rules

    @Test
    public void theQueryIsBuiltFromTheSelectionConceptsFirst() throws Exception {
        // The nodes are selected as gives, Energy, Sun, yet the query lists the concepts before
        // the linking phrase. The web query, the encoded map starting with Sun and the Selection
        // Search type are built as well.
        select(_gives, _energy, _sun);
        SearchWnd sw = open(popup("CMapWndMultipleEntitiesPopup", _comp, "Cmaps and Resources Containing the Selection..."));
        assertEquals("\"Energy\" \"Sun\"  \"gives\" ", sw._sp._queryField.getText());
        assertEquals("(  [ \"Sun\" \"Energy\" ]  [ \"Sun\" ]  )", sw._sp._rootWebQuery);
        assertTrue(sw._sp._encodedCm.startsWith("<map><c>Sun</c>"));
        assertEquals("Selection Search", sw._sp._wsType);
        sw = open(popup("CMapWndConceptPopup", _comp, "Web Information Containing the Selection..."));
        assertEquals("(  [ \"Energy\" \"Sun\" ]  )", sw._sp._rootWebQuery);
        // With nothing selected, the concept popup's combined item opens no window, which is
        // checked after a short pause.
        select();
        int n = count("SearchWnd");
        popup("CMapWndConceptPopup", _comp, "Cmaps, Resources, and Web Information...").run();
        sleep(500);
        assertEquals(n, count("SearchWnd"));
    }

    @Test
    public void aSelectedResourceStandsForItsFolderAndTheItemIsOffForAPlaceThatIsDown() throws Exception {
        // A selected file restricts the search to its parent folder, Projects, on My Cmaps only.
        ViewNode plan = find(_tree, "plan.txt"), projects = find(_tree, "Projects");
        selectInViews(plan);
        SearchWnd sw = open(popup("FolderBrowserWndPopup", _tree, "Cmaps and Resources in..."));
        assertEquals(v(projects.getResourceInfo().getResourceId().toString()), sw._rp._folderRestriction);
        assertTrue(sw._rp._myCmapsRestriction && !sw._rp._placesRestriction);
        PlaceNode far = (PlaceNode) find(_tree, "Far Place");
        selectInViews(far, projects);
        assertTrue(itemEnabled());
        // Marking the place down disables the item. The finally block sets the status back to up
        // so later tests see the item enabled.
        far.getServerInfo().setStatus("down");
        try {
            assertFalse(itemEnabled());
        } finally {
            far.getServerInfo().setStatus("up");
        }
    }

    /**
     * Builds the Views popup on the event thread, shows it at 0,0 and hides it again, then reads
     * the item's enabled state.
     */
    static boolean itemEnabled() throws Exception {
        final CorePopup[] p = new CorePopup[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                p[0] = new CorePopup(_core, "FolderBrowserWndPopup", _tree, (CoreWnd) SwingUtilities.getWindowAncestor(_tree));
                p[0].showPopup(0, 0);
                p[0].setVisible(false);
            }
        });
        return item(p[0], "Cmaps and Resources in...").isEnabled();
    }

    // ---- helpers

    static Vector v(Object... a) {
        return new Vector(java.util.Arrays.asList(a));
    }

    static int count(String type) throws Exception {
        return java.util.Collections.list(_core.getAllWndInstances(type)).size();
    }

    /** Runs the click and returns the search window it opened. */
    static SearchWnd open(Runnable click) throws Exception {
        // The windows are counted first, so a new one is detected by the count rising. The last
        // instance listed is taken as the window that opened.
        int n = count("SearchWnd");
        click.run();
        for (long end = System.currentTimeMillis() + 30000; count("SearchWnd") == n; sleep(100))
            assertTrue("no search window", System.currentTimeMillis() < end);
        Vector all = new Vector(java.util.Collections.list(_core.getAllWndInstances("SearchWnd")));
        SearchWnd sw = (SearchWnd) all.lastElement();
        for (long end = System.currentTimeMillis() + 10000; !sw.isShowing(); sleep(100))
            assertTrue(System.currentTimeMillis() < end);
        return sw;
    }

    /** The names of the results, once the search is done. */
    static Vector results(final SearchWnd sw) throws Exception {
        // Waits up to 60 seconds for the status to end with "results", then reads the names on the
        // event thread so _hits is not read while Swing updates it.
        for (long end = System.currentTimeMillis() + 60000; !sw._status.getText().endsWith("results"); sleep(100))
            assertTrue(System.currentTimeMillis() < end);
        final Vector[] r = new Vector[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                r[0] = names(sw._hits);
            }
        });
        return r[0];
    }

    /**
     * Web hits are String arrays with the name first; all other hits are ResourceSearchResults.
     */
    static Vector names(Vector hits) {
        Vector names = new Vector();
        for (int i = 0; hits != null && i < hits.size(); i++)
            names.add(hits.get(i) instanceof String[] ? ((String[]) hits.get(i))[0] : ((ResourceSearchResult) hits.get(i)).getName());
        return names;
    }

    static CoreWnd views() throws Exception {
        return (CoreWnd) _core.getAllWndInstances("FolderBrowserWnd").nextElement();
    }

    /** Clicks Tools/Search/<label> of the window. */
    static Runnable menu(CoreWnd wnd, String label) {
        // Looks only in the menu titled Tools. item then recurses into its submenus to find the
        // label.
        for (int i = 0; i < wnd.getJMenuBar().getMenuCount(); i++)
            if ("Tools".equals(wnd.getJMenuBar().getMenu(i).getText()))
                return click(item(wnd.getJMenuBar().getMenu(i), label));
        fail("no Tools menu");
        return null;
    }

    /** Clicks Search/<label> of a popup of the type over the component. */
    static Runnable popup(final String type, final Component comp, final String label) throws Exception {
        // The popup is built and shown on the event thread. The item must be enabled, or the test
        // fails before any click.
        final CorePopup[] p = new CorePopup[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                p[0] = new CorePopup(_core, type, comp, (CoreWnd) SwingUtilities.getWindowAncestor(comp));
                p[0].showPopup(0, 0);
            }
        });
        JMenuItem item = item(p[0], label);
        assertTrue(label, item.isEnabled());
        return click(item);
    }

    static Runnable click(final JMenuItem item) {
        return new Runnable() {
            public void run() {
                // The click is deferred to the event thread and hides the popup afterwards if
                // there is one. Callers therefore return before the action completes and must
                // poll.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        item.doClick();
                        if (SwingUtilities.getAncestorOfClass(CorePopup.class, item) != null)
                            SwingUtilities.getAncestorOfClass(CorePopup.class, item).setVisible(false);
                    }
                });
            }
        };
    }

    static JMenuItem item(Container c, String label) {
        // A JMenu's items are read with getMenuComponents, because its own children do not include
        // them. The walk is depth-first and returns the first match, or null.
        Component[] kids = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
        for (int i = 0; i < kids.length; i++) {
            if (kids[i] instanceof JMenu) {
                JMenuItem found = item((JMenu) kids[i], label);
                if (found != null)
                    return found;
            } else if (kids[i] instanceof JMenuItem && label.equals(((JMenuItem) kids[i]).getText()))
                return (JMenuItem) kids[i];
        }
        return null;
    }

    static void select(final GraphicalNode... nodes) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The selection is cleared first, so only the given nodes stay selected; with no
                // arguments it ends empty.
                _comp.unSelectAllGraphicalEntitys(null);
                _comp.selectVectorOfEntities(v((Object[]) nodes));
            }
        });
    }

    static void selectInViews(final ViewNode... nodes) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                TreePath[] paths = new TreePath[nodes.length];
                for (int i = 0; i < nodes.length; i++)
                    paths[i] = new TreePath(nodes[i].getPath());
                _tree.setSelectionPaths(paths);
            }
        });
    }

    /** The node of that label in the Views tree, expanding as it goes; null if there is none. */
    static ViewNode find(final FBTree tree, final String label) throws Exception {
        final ViewNode[] found = new ViewNode[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Expanding each row as it is passed adds its children as later rows, so the walk
                // reaches nested nodes. The first node whose label matches is returned.
                for (int row = 0; row < tree.getRowCount() && found[0] == null; row++) {
                    ViewNode n = (ViewNode) tree.getPathForRow(row).getLastPathComponent();
                    tree.expandRow(row);
                    if (n.toString().equals(label))
                        found[0] = n;
                }
            }
        });
        return found[0];
    }

    static Component find(Container c, Class type) {
        return find(c, type, 0);
    }

    /** The component of that type, the nth met. */
    static Component find(Container c, Class type, int nth) {
        Vector all = new Vector();
        collect(c, type, all);
        return all.size() > nth ? (Component) all.get(nth) : null;
    }

    private static void collect(Container c, Class type, Vector all) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            // A parent is collected before its children, depth-first, and this fixes which
            // component counts as the nth.
            if (type.isInstance(c.getComponent(i)))
                all.add(c.getComponent(i));
            if (c.getComponent(i) instanceof Container)
                collect((Container) c.getComponent(i), type, all);
        }
    }

    private static GraphicalNode node(GraphicalConceptMap gcm, Node n, String label) {
        n.setLabel(label);
        n.setConceptMapRef(gcm.getConceptMapRef());
        GraphicalNode gn;
        if (n instanceof Concept) {
            gcm.getConceptMapRef().addConceptRef((Concept) n);
            gn = new GraphicalConcept((Concept) n);
        } else {
            gcm.getConceptMapRef().addLinkingPhraseRef((LinkingPhrase) n);
            gn = new GraphicalLinkingPhrase((LinkingPhrase) n);
        }
        // x grows by 120 with getNumConcepts read after the node is added; y is always 60.
        gn.setX(60 + 120 * gcm.getConceptMapRef().getNumConcepts());
        gn.setY(60);
        n.addGraphicalRepRef(gcm, gn);
        return gn;
    }

    private static void connect(ConceptMap cm, GraphicalNode a, GraphicalNode b) {
        // The connection is registered on its source, its target and the map, so it is visible
        // from either end and from the map.
        Connection c = new Connection(a.getNodeRef(), b.getNodeRef(), cm);
        a.getNodeRef().addOutgoingConnectionRef(c);
        b.getNodeRef().addIncomingConnectionRef(c);
        cm.addConnectionRef(c);
    }

    static void waitFor(File log, String text) throws Exception {
        // Rereads the whole log every 200 ms for up to 60 seconds, and the failure message is the
        // log's content.
        for (long end = System.currentTimeMillis() + 60000; !read(log).contains(text); sleep(200))
            assertTrue(read(log), System.currentTimeMillis() < end);
    }

    static String read(File f) throws Exception {
        // A missing file reads as "", so waiting can start before the process has created its log.
        return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    static int freePort() throws Exception {
        // Binding port 0 yields a free port, which is closed and then returned for the server to
        // bind.
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }
}
