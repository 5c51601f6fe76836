/*
 * Starts nlk.resio.ServerApp in a separate JVM with its own working folder, waits until its log
 * reports it is serving, and records an admin principal for that server in the client's profile.
 * It then starts the whole client with CMapApp.main in another folder and adds the server to the
 * client's list as "Far Place". The tests share that one server, client and Views window. They
 * work the window's tree, File menu and option dialogs from the test thread through the Swing
 * event thread. Opened windows and selection events reach them through Recorder, which feeds two
 * static queues that the tests poll with timeouts.
 */
package nlk.folderBrowser;

import static org.junit.Assert.*;

import core.base.BaseEvt;
import core.base.CoreWnd;
import core.event.ModuleEvt;
import core.util.EventSynchronizer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import nlk.CMapApp;
import nlk.acl.xml.XmlProfileHelper;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapWnd;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.folderBrowser.*;
import nlk.event.resourceManager.*;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.serverManager.ServerListManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * K1, K2 and the new folder and cmap of the Views window, on My Cmaps and on a place served by a
 * ServerApp process, through the client as nlk.CMapApp joins it (under Xvfb): maps open in map
 * windows and are saved from there.
 */
public class ShellJobsTest {
    /**
     * As a class rule the folder outlives every test in the class and is removed once they all
     * finish.
     */
    @ClassRule public static TemporaryFolder _dir = new TemporaryFolder();
    static Process _server;
    static FolderBrowserWnd _wnd;
    /**
     * Filled on whatever thread delivers the module events; the tests clear or poll them with
     * timeouts instead of reading them directly.
     */
    static final LinkedBlockingQueue _opened = new LinkedBlockingQueue(), _selected = new LinkedBlockingQueue();

    /** Keeps the windows the viewers open and the selection events. */
    public static class Recorder {
        /**
         * The method names "shown" and "selected" are passed as strings to registerForModuleEvt,
         * so a rename here silently breaks delivery.
         */
        public void shown(ResourceWndShownEvt e) {
            _opened.add(e.resWnd);
        }

        public void selected(ModuleEvt e) {
            _selected.add(e);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Server and client get separate working folders, so files created on the place and in My
        // Cmaps can be checked apart on disk.
        File srv = _dir.newFolder("srv"), client = _dir.newFolder("client");
        new File(srv, "place/Docs").mkdirs();
        new File(client, "place/Projects").mkdirs();
        // The text "hello" is what the text-window test and the refused-cmap test expect to read
        // back.
        write(new File(srv, "place/Docs/readme.txt"), "hello");
        int port = freePort();
        // A datagram socket is opened only to get a free local port for slp.port and is closed
        // before the server starts.
        DatagramSocket udp = new DatagramSocket();
        write(new File(srv, "server.properties"), "server.port=" + port + "\nserver.name=Far Place\nslp.port=" + udp.getLocalPort() + "\n");
        udp.close();
        // The surefire class path is preferred when present so the child JVM sees the same classes
        // as the tests; its output and errors go to the log file that is polled next.
        _server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "nlk.resio.ServerApp")
                .directory(srv).redirectErrorStream(true).redirectOutput(new File(srv, "log")).start();
        // Polls the log every 200 ms for up to 60 s; sleep always returns true, so the assertion
        // fails only on timeout, with the log as its message.
        for (long end = System.currentTimeMillis() + 60000; !read(new File(srv, "log")).contains("serving on port");)
            assertTrue(read(new File(srv, "log")), System.currentTimeMillis() < end && sleep(200));
        // The server's id is read from its own working folder so the admin principal is tied to
        // that place.
        XmlProfileHelper.getXmlProfileHelper(client.getPath()).addPrincipal("admin", "admin",
                new ObjectId(read(new File(srv, "place/.nlk/server.id")).trim()));
        // These properties are set before CMapApp.main so the client starts with them.
        System.setProperty("user.dir", client.getPath());
        System.setProperty("location.enabled", "false");
        System.setProperty("cache.enabled", "false");
        CMapApp.main(new String[0]);
        ServerListManager.getInstance().addServer(new ServerInfo("Far Place", "", "localhost", "127.0.0.1", port, null, null, "cmapV3", null));
        // The first FolderBrowserWnd is the Views window opened by CMapApp.main.
        _wnd = (FolderBrowserWnd) FolderBrowserMod._mod._core.getAllWndInstances("FolderBrowserWnd").nextElement();
        FolderBrowserMod._mod._core.registerForModuleEvt(null, new ResourceWndShownEvt(), new Recorder(), "shown", 17);
        FolderBrowserMod._mod._core.registerForModuleEvt(null, new ViewNodeSelectedEvt(), new Recorder(), "selected", 17);
        // Deselection events share the "selected" method and queue, so tests read selections and
        // deselections in the order they happen.
        FolderBrowserMod._mod._core.registerForModuleEvt(null, new ViewNodeDeselectedEvt(), new Recorder(), "selected", 17);
    }

    @AfterClass
    public static void stop() {
        // Stops the server process started in start().
        _server.destroy();
    }

    @Test
    public void k1_theViewsWindowShowsMyCmapsAndThePlacesWithWhatTheyHold() throws Exception {
        assertTrue(_wnd.isShowing());
        assertEquals("My Cmaps", _wnd._myCmaps.toString());
        assertNotNull(child(_wnd._myCmaps, "Projects"));
        PlaceNode place = (PlaceNode) child(_wnd._root, "Far Place");
        assertEquals("Far Place", place.getServerInfo().getServerName());
        // Clears events left by earlier tests so the next poll gets the selection made here.
        _selected.clear();
        select(child(place, "Docs"));
        ViewNodeSelectedEvt s = (ViewNodeSelectedEvt) _selected.poll(10, TimeUnit.SECONDS);
        assertEquals("Docs", s._resourceInfo.getResourceName());
        assertSame(place.getServerInfo(), s._serverInfo);
        assertTrue(s._isFolder && !s._isRootFolder && s._folderBrowserWnd == _wnd);
        select(_wnd._myCmaps);
        s = (ViewNodeSelectedEvt) _selected.poll(10, TimeUnit.SECONDS);
        assertTrue(s._isFolder && s._isRootFolder && s._serverInfo == null);
        // Clearing the selection on the event thread is what should post the ViewNodeDeselectedEvt
        // polled next.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                _wnd._tree.clearSelection();
            }
        });
        assertSame(_wnd, ((ViewNodeDeselectedEvt) _selected.poll(10, TimeUnit.SECONDS))._folderBrowserWnd);
    }

    @Test
    public void aNewViewsWindowShowsTheFolderAskedFor() throws Exception {
        ResourceInfo docs = child((PlaceNode) child(_wnd._root, "Far Place"), "Docs").getResourceInfo();
        // Asks for a second Views window opened on the Docs folder of the place, identified by its
        // cached server, project and resource ids.
        NewFolderBrowserWndRepEvt rep = (NewFolderBrowserWndRepEvt) ask(new NewFolderBrowserWndEvt(null, docs.getCachedServerId(),
                docs.getCachedProjectId(), docs.getResourceId()), new NewFolderBrowserWndRepEvt());
        assertNull(rep._xcp);
        java.util.Enumeration wnds = FolderBrowserMod._mod._core.getAllWndInstances("FolderBrowserWnd");
        // Skips the first enumerated window, taken to be _wnd, so the next one is the window just
        // made.
        wnds.nextElement();
        FolderBrowserWnd second = (FolderBrowserWnd) wnds.nextElement();
        assertEquals(docs.getResourceId(), ((ViewNode) second._tree.getLastSelectedPathComponent()).getResourceInfo().getResourceId());
        // The second window is destroyed so later lookups of FolderBrowserWnd instances find only
        // the first.
        FolderBrowserMod._mod._core.destroyWnd(second);
    }

    @Test
    public void k2_aFolderAndACmapMadeInMyCmapsAreEditedSavedAndOpenedAgain() throws Exception {
        makeEditAndReopen(_wnd._myCmaps);
    }

    @Test
    public void k2_theSameOnAPlaceServedByAServerApp() throws Exception {
        makeEditAndReopen(child(_wnd._root, "Far Place"));
    }

    /** New folder in the node, a new cmap in it (opened at once), a concept added and saved from the map window, the map opened again by a double click. */
    static void makeEditAndReopen(ViewNode parent) throws Exception {
        select(parent);
        choose(_wnd, "New Folder...");
        answer("Maps");
        ViewNode folder = child(parent, "Maps");
        select(folder);
        choose(_wnd, "New Cmap...");
        answer("Sky");
        // The new cmap's window arrives through Recorder's shown queue.
        CMapWnd wnd = (CMapWnd) _opened.poll(30, TimeUnit.SECONDS);
        assertEquals("Sky", wnd.getResourceReader().getResourceInfo().getResourceName());
        GraphicalConceptMap gcm = wnd.getCMapComponentInFocus().getGraphicalConceptMapRef();
        ConceptMap map = gcm.getConceptMapRef();
        assertEquals(0, map.getNumConcepts());
        Concept c = new Concept();
        c.setConceptMapRef(map);
        c.setLabel("Stars");
        map.addConceptRef(c);
        c.addGraphicalRepRef(gcm, new GraphicalConcept(c));
        choose(wnd, "Save");
        doubleClick(child(folder, "Sky"));
        // The reopened map is a second window, again taken from the queue.
        ConceptMap back = ((CMapWnd) _opened.poll(30, TimeUnit.SECONDS)).getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
        assertEquals("Stars", back.getConceptRef(c.getId()).getLabel());
        assertNotNull(back.getConceptRef(c.getId()).getGraphicalRepRef(gcm.getId()));
    }

    @Test
    public void k2_aTextResourceOpensInAWindowShowingItsText() throws Exception {
        doubleClick(child(child(child(_wnd._root, "Far Place"), "Docs"), "readme.txt"));
        CoreWnd wnd = (CoreWnd) _opened.poll(30, TimeUnit.SECONDS);
        assertEquals("hello", ((JEditorPane) find(wnd.getContentPane(), JEditorPane.class, null)).getText());
        FolderBrowserMod._mod._core.destroyWnd(wnd);
    }

    @Test
    public void aNewFolderInAPlaceTakesTheAccountForItFromTheProfile() throws Exception {
        ViewNode place = child(_wnd._root, "Far Place");
        ObjectId sid = child(place, "Docs").getResourceInfo().getCachedServerId();
        String wd = nlk.resio.PrivServer.getWorkingDirectory();
        XmlProfileHelper.resetAccountsProfile(wd);
        select(place);
        choose(_wnd, "New Folder...");
        answer("Guarded");
        String refused = answer(null);
        XmlProfileHelper.getXmlProfileHelper(wd).addPrincipal("admin", "admin", sid);
        assertEquals("nlk.acl.directory.AccessDeniedXcp: access denied", refused);
        choose(_wnd, "New Folder...");
        answer("Guarded");
        assertNotNull(child(place, "Guarded"));
    }

    @Test
    public void aSecondFolderOfTheSameNameIsRefused() throws Exception {
        select(_wnd._myCmaps);
        choose(_wnd, "New Folder...");
        answer("Projects");
        assertEquals("There is already something named \"Projects\" in this folder.", answer(null));
        _wnd.reload(_wnd._myCmaps);
        int n = 0;
        for (int i = 0; i < _wnd._myCmaps.getChildCount(); i++)
            n += _wnd._myCmaps.getChildAt(i).toString().equals("Projects") ? 1 : 0;
        assertEquals(1, n);
    }

    @Test
    public void aNewCmapOfAUsedNameIsRefusedInMyCmapsAndInAPlace() throws Exception {
        select(_wnd._myCmaps);
        choose(_wnd, "New Cmap...");
        answer("Projects");
        assertEquals("There is already something named \"Projects\" in this folder.", answer(null));
        assertTrue(new File(_dir.getRoot(), "client/place/Projects").isDirectory());
        select(child(child(_wnd._root, "Far Place"), "Docs"));
        choose(_wnd, "New Cmap...");
        answer("readme.txt");
        assertEquals("There is already something named \"readme.txt\" in this folder.", answer(null));
        assertEquals("hello", read(new File(_dir.getRoot(), "srv/place/Docs/readme.txt")));
    }

    @Test
    public void aRequestGoesToItsPlacesServerAndItsFailureComesBack() throws Exception {
        PlaceNode place = (PlaceNode) child(_wnd._root, "Far Place");
        ResourceInfo docs = ((ViewNode) child(place, "Docs")).getResourceInfo();
        ObjectId sid = docs.getCachedServerId();
        assertFalse(sid.equals(nlk.resio.PrivServer.getPrivServer().getServerId()));
        GetResourceInfoRepEvt rep = (GetResourceInfoRepEvt) ask(new GetResourceInfoEvt(null, sid, null, docs.getResourceId(), "guest",
                "guest", null), new GetResourceInfoRepEvt());
        assertEquals("Docs", rep._resourceInfo.getResourceName());
        rep = (GetResourceInfoRepEvt) ask(new GetResourceInfoEvt(null, sid, null, new ObjectId(), "guest", "guest", null),
                new GetResourceInfoRepEvt());
        assertEquals(39, rep._exception.getCode());
        rep = (GetResourceInfoRepEvt) ask(new GetResourceInfoEvt(null, new ObjectId(), null, docs.getResourceId(), "guest", "guest",
                null), new GetResourceInfoRepEvt());
        assertTrue(rep._exception.getMessage().startsWith("no known place"));
    }

    /**
     * Posts the request through the client's core and waits for a reply of the given type, which
     * is returned.
     */
    static BaseEvt ask(BaseEvt request, BaseEvt reply) throws Exception {
        EventSynchronizer sync = new EventSynchronizer(FolderBrowserMod._mod._core, null);
        sync.addEventToPost(request);
        sync.addExpectedReplyEvent(reply);
        sync.go(0, 17);
        return sync.getReplyEvent();
    }

    /** The child of that label, once the node has been expanded and shows it. */
    static ViewNode child(final ViewNode node, String label) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; sleep(200)) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    _wnd._tree.expandPath(new TreePath(node.getPath()));
                }
            });
            for (int i = 0; i < node.getChildCount(); i++)
                if (node.getChildAt(i).toString().equals(label))
                    return (ViewNode) node.getChildAt(i);
        }
        fail("no " + label + " in " + node);
        return null;
    }

    static void select(final ViewNode node) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                _wnd._tree.setSelectionPath(new TreePath(node.getPath()));
            }
        });
    }

    static void doubleClick(final ViewNode node) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The node must be visible for its bounds to exist; child() has already expanded
                // its parent.
                Rectangle r = _wnd._tree.getPathBounds(new TreePath(node.getPath()));
                // A MOUSE_CLICKED with a click count of 2 at 5 pixels inside the node's bounds
                // stands for a double click.
                _wnd._tree.dispatchEvent(new MouseEvent(_wnd._tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 2, false));
            }
        });
    }

    /** Chooses the item of the window's File menu, in the event thread. */
    static void choose(CoreWnd wnd, String label) {
        JMenu file = wnd.getJMenuBar().getMenu(0);
        for (int i = 0; i < file.getItemCount(); i++) {
            final JMenuItem item = file.getItem(i);
            if (item != null && label.equals(item.getText())) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        item.doClick();
                    }
                });
                return;
            }
        }
        fail("no item " + label);
    }

    /** Waits for a dialog, types the text (if any) and presses OK; returns the dialog's message. */
    static String answer(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; sleep(100)) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (!(windows[i] instanceof JDialog) || !windows[i].isShowing())
                    continue;
                JOptionPane pane = (JOptionPane) find((Container) windows[i], JOptionPane.class, null);
                if (pane == null || (text != null) != (find(pane, JTextField.class, null) != null))
                    continue;
                if (text != null)
                    ((JTextField) find(pane, JTextField.class, null)).setText(text);
                final JButton ok = (JButton) find(pane, JButton.class, "OK");
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        ok.doClick();
                    }
                });
                return String.valueOf(pane.getMessage());
            }
        }
        fail("no dialog");
        return null;
    }

    /**
     * Searches depth first and returns the first match. A non-null text is compared through a
     * JButton cast, so it may only be given together with type JButton.
     */
    static Component find(Container c, Class type, String text) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            if (type.isInstance(k) && (text == null || text.equals(((JButton) k).getText())))
                return k;
            Component found = k instanceof Container ? find((Container) k, type, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Always returns true so it can be used inside loop conditions, as in the log poll in start();
     * an interruption just ends the wait early.
     */
    static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
        return true;
    }

    static void write(File f, String s) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(s);
        w.close();
    }

    static String read(File f) throws Exception {
        // A missing file reads as an empty string, so the log poll can run before the server has
        // created its log.
        return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /**
     * Binding port 0 lets the system choose a free port, whose number is kept after the socket is
     * closed.
     */
    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }
}
