/*
 * Drives the Map of Maps (MoM) features end to end. start builds folder trees in a temporary My
 * Cmaps store through ResourceManagerMod, then launches the full client with CMapApp.main and
 * captures the Views window, its Core and its folder tree. The job tests act through menus, key
 * bindings, tree popups and dialogs. They use polling helpers that wait on Swing windows for up to
 * 30 s. The rule tests call RecurserMomCreator, RecurserMomChecker and MomSessionManager directly.
 * Most tests work in their own top folder from _ri, so the edits one test saves stay out of
 * another's tree.
 */
package nlk.mom;

import static org.junit.Assert.*;

import core.base.Core;
import core.base.CoreWnd;
import core.util.SysUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nlk.CMapApp;
import nlk.base.*;
import nlk.cmap.CMapWnd;
import nlk.resio.PrivServer;
import nlk.resourceManager.ResourceManagerMod;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.OpenResourceThread;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * M1-M6 through MomMod as nlk.CMapApp loads it (under Xvfb), on trees of My Cmaps made before the
 * client starts: top/Sun (links to Earth, Moon and notes.txt), top/Planets/Earth (to Sun and Moon),
 * top/Planets/Moons/Moon (to Earth); then the rules the jobs rest on.
 */
public class MomJobsTest {
    /**
     * JUnit creates this folder before start and deletes it after the class, so every store and
     * file here lives under it.
     */
    @ClassRule public static TemporaryFolder _dir = new TemporaryFolder();
    /**
     * The type given to every map resource these tests create.
     */
    static final MIMEType CMAP = new MIMEType("x-cmap", "x-storable");
    /**
     * Keys are the top folder plus a resource name, such as "M2" or "M2/Earth". Subfolders are
     * keyed flat, so Moons is "M2/Moons", not "M2/Planets/Moons".
     */
    static final Hashtable _ri = new Hashtable();
    static ObjectId _sid;
    static Core _core;
    static CoreWnd _views;
    /**
     * The Views window's tree; select and child walk it from the first child of its root.
     */
    static JTree _tree;

    @BeforeClass
    public static void start() throws Exception {
        File dir = _dir.getRoot();
        // These are set before PrivServer.init and CMapApp.main, so both see the temporary folder
        // as the working directory.
        System.setProperty("user.dir", dir.getPath());
        System.setProperty("location.enabled", "false");
        System.setProperty("cache.enabled", "false");
        PrivServer.init(dir, new CMapSettings(dir));
        _sid = PrivServer.getPrivServer().getServerId();
        ObjectId root = PrivServer.getPrivServer().getRootFolderId();
        // Nine identical solar trees, so the tests that save or make MoMs work in separate
        // folders.
        String[] tops = { "M1", "M2", "M3", "M4", "M5", "M6", "Lay", "Chk", "Near" };
        for (int i = 0; i < tops.length; i++)
            solar(tops[i]);
        folder(root, "Empty");
        // Many gets 400 maps with no links. The turn with i == 0 creates the folder, and the later
        // turns reuse it through ri.
        for (int i = 0; i < 400; i++)
            save(cmap("Many/" + i, i == 0 ? folder(root, "Many") : ri("Many")), new ResourceInfo[0]);
        // Texts holds only a text file, so it has resources but no cmaps.
        ResourceManagerMod.saveBytes(_sid, folder(root, "Texts").getResourceId(), new ResourceInfo("a.txt", "", "guest", "guest",
                new MIMEType("text", "plain")), "a".getBytes(), "guest", "guest");
        // The client starts only after every tree is stored on disk.
        CMapApp.main(new String[0]);
        _views = window("FolderBrowserWnd", null);
        // Core is read by reflection from CoreWnd's private _core field; open and close need it.
        java.lang.reflect.Field f = CoreWnd.class.getDeclaredField("_core");
        f.setAccessible(true);
        _core = (Core) f.get(_views);
        _tree = (JTree) find(_views, JTree.class, null);
    }

    /**
     * The stored name is the key after its first slash, or the whole key when there is none:
     * "M2/Planets" names Planets and "Empty" names Empty. Caching the ids lets cmap and save read
     * the parent as the project id.
     */
    static ResourceInfo folder(ObjectId parent, String key) throws Exception {
        ResourceInfo ri = ResourceManagerMod.createFolder(_sid, parent, key.substring(key.indexOf('/') + 1), "guest", "guest");
        ri.setCachedIds(_sid, parent);
        _ri.put(key, ri);
        return ri;
    }

    /**
     * Builds top/Sun, top/Planets/Earth, top/Planets/Moons/Moon and top/notes.txt. notes.txt is
     * saved first because Sun links to it. Earth and Moon are linked before they are saved, which
     * works because cmap already gave them ids.
     */
    static void solar(String top) throws Exception {
        ResourceInfo t = folder(PrivServer.getPrivServer().getRootFolderId(), top);
        ResourceInfo planets = folder(t.getResourceId(), top + "/Planets"), moons = folder(planets.getResourceId(), top + "/Moons");
        ResourceInfo sun = cmap(top + "/Sun", t), earth = cmap(top + "/Earth", planets), moon = cmap(top + "/Moon", moons);
        ResourceInfo notes = ResourceManagerMod.saveBytes(_sid, t.getResourceId(), new ResourceInfo("notes.txt", "", "guest", "guest",
                new MIMEType("text", "plain")), "hi".getBytes(), "guest", "guest");
        save(sun, new ResourceInfo[] { earth, moon, notes });
        save(earth, new ResourceInfo[] { sun, moon });
        save(moon, new ResourceInfo[] { earth });
    }

    /**
     * Only builds the ResourceInfo, with a fresh id and a cached parent; nothing is stored until
     * save.
     */
    static ResourceInfo cmap(String key, ResourceInfo folder) {
        ResourceInfo ri = new ResourceInfo(key.substring(key.indexOf('/') + 1), "", "guest", "guest", CMAP);
        ri.setNewResourceId(new ObjectId());
        ri.setCachedIds(_sid, folder.getResourceId());
        _ri.put(key, ri);
        return ri;
    }

    /** Stores the map, one concept linking to each resource given. */
    static void save(ResourceInfo ri, ResourceInfo[] links) throws Exception {
        // Calling save again on the same ResourceInfo stores the map anew; m4 and the checker test
        // use this to mark Earth as edited.
        ConceptMap m = new ConceptMap(new ObjectId());
        GraphicalConceptMap g = new GraphicalConceptMap(m);
        m.setResourceInfoRef(ri);
        for (int i = 0; i < links.length; i++) {
            Concept c = new Concept();
            c.setConceptMapRef(m);
            c.setLabel(links[i].getResourceName());
            m.addConceptRef(c);
            c.addGraphicalRepRef(g, new GraphicalConcept(c));
            ResourceGroup rg = new ResourceGroup();
            rg.setNodeRef(c);
            c.addResourceGroupRef(rg);
            // The reference carries the server id, the target's cached parent folder and the
            // target's id. The link's name and label are both the target's name.
            ResourceLink rl = new ResourceLink(new ResourceReference(_sid, links[i].getCachedProjectId(), links[i].getResourceId()),
                    links[i].getResourceName(), "", links[i].getResourceName(), links[i].getResourceMIMETypeRef(), null);
            rl.setResourceGroupRef(rg);
            rg.addResourceLinkRef(rl);
        }
        // The map is written into the folder cached on ri, under the guest account.
        ResourceManagerMod.saveResource(_sid, ri.getCachedProjectId(), ri, m, "guest", "guest");
    }

    static ResourceInfo ri(String key) {
        return (ResourceInfo) _ri.get(key);
    }

    static ResourceInfo stored(ObjectId id) throws Exception {
        return PrivServer.getPrivServer().getResourceInfo(id);
    }

    static ConceptMap map(CMapWnd w) {
        return w.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
    }

    static Vector labels(ConceptMap m) {
        Vector ret = new Vector();
        for (Enumeration e = m.getConceptRefs(); e.hasMoreElements();)
            ret.add(((Concept) e.nextElement()).getLabel());
        // Sorting makes toString stable, for example "[Earth, Moon, Sun]", whatever order the map
        // keeps its concepts in.
        java.util.Collections.sort(ret);
        return ret;
    }

    /** The map window opened on the resource, through the viewer the Views window uses. */
    static CMapWnd open(ResourceInfo ri) throws Exception {
        // run() is called on this thread rather than start(), so the open request has been issued
        // before window polls for the title.
        new OpenResourceThread(_core, null, _sid, ri.getCachedProjectId(), ri.getResourceId(), ri.getResourceName(), null).run();
        return (CMapWnd) window("CMapWnd", ri.getResourceName());
    }

    static void close(CoreWnd w) throws Exception {
        _core.destroyWnd(w);
    }

    // ---- the jobs

    @Test(timeout = 90000)
    public void m1_theItemIsEnabledOnlyForANonRootFolderOfMyCmaps() throws Exception {
        // item looks only in the first menu of the window's menu bar.
        JMenuItem item = item(_views, "Map of Maps...");
        // The shortcut is M with the platform's menu modifier.
        assertEquals(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_M, SysUtils.metaMask()), item.getAccelerator());
        select("M1");
        assertTrue(enabled(item, true));
        select("M1", "Sun");
        assertTrue(enabled(item, false));
        select("M1", "Planets");
        assertTrue(enabled(item, true));
        // A selection event for M1 that claims to come from another server, Far, must leave the
        // item disabled even though M1 is a folder.
        nlk.event.folderBrowser.ViewNodeSelectedEvt far = new nlk.event.folderBrowser.ViewNodeSelectedEvt();
        far._folderBrowserWnd = _views;
        far._resourceInfo = ri("M1");
        far._serverInfo = new nlk.cmapSrvLoc.ServerInfo("Far", "", "localhost", "127.0.0.1", 1, null, null, "cmapV3", null);
        far._isFolder = true;
        _core.postModuleEvt(far);
        assertTrue(enabled(item, false));
        // With no arguments, select clears the tree selection.
        select();
        assertTrue(enabled(item, false));
    }

    @Test(timeout = 90000)
    public void m2_theMomOfAFolderIsMadeFromTheViewsFileMenuSavedInTheFolderAndOpened() throws Exception {
        select("M2");
        // The click runs later on the event thread, so this thread can keep polling for the window
        // that the action opens.
        SwingUtilities.invokeLater(click(item(_views, "Map of Maps...")));
        CMapWnd w = window("CMapWnd", "Map of Maps - M2");
        ConceptMap mom = map(w);
        // notes.txt is not a cmap, so only the three maps become concepts.
        assertEquals("[Earth, Moon, Sun]", labels(mom).toString());
        int phrases = 0, connections = 0;
        for (Enumeration e = mom.getLinkingPhraseRefs(); e.hasMoreElements(); phrases++)
            assertEquals("links to", ((LinkingPhrase) e.nextElement()).getLabel());
        for (Enumeration e = w.getCMapComponentInFocus().getGraphicalConceptMapRef().getGraphicalEntityRefs(); e.hasMoreElements();)
            connections += e.nextElement() instanceof GraphicalConnection ? 1 : 0;
        // There is one "links to" phrase for each map that has links, which makes 3. The
        // connections are one from each concept to its phrase plus one for each link between maps:
        // Sun to Earth and Moon, Earth to Sun and Moon, and Moon to Earth. That gives 3 + 5 = 8.
        assertEquals(3, phrases);
        assertEquals(8, connections);
        // Each concept carries one resource link, to the map that its label names.
        for (Enumeration e = mom.getConceptRefs(); e.hasMoreElements();) {
            Concept c = (Concept) e.nextElement();
            ResourceLink rl = (ResourceLink) ((ResourceGroup) c.getResourceGroupRefs().nextElement()).getResourceLinkRefs().nextElement();
            assertEquals(ri("M2/" + c.getLabel()).getResourceId(), rl.getResourceReferenceRef().getResourceId());
        }
        // The folder and its MoM point at each other: the folder's mapOfMapsRef names the MoM, and
        // the MoM's momFolderRef names the folder.
        ResourceReference ref = (ResourceReference) stored(ri("M2").getResourceId()).get("mapOfMapsRef");
        assertEquals(mom.getResourceInfoRef().getResourceId(), ref.getResourceId());
        ResourceInfo stored = stored(ref.getResourceId());
        assertEquals("Map of Maps - M2", stored.getResourceName());
        assertEquals(ri("M2").getResourceId(), ((ResourceReference) stored.get("momFolderRef")).getResourceId());
        close(w);
    }

    @Test(timeout = 90000)
    public void m3_fromAMapWithNoMomAboveANewMomOfItsFolderIsMadeFromTheMapsFileMenu() throws Exception {
        // Moon lives in M3/Planets/Moons, and no folder above it has a MoM yet.
        CMapWnd moon = open(ri("M3/Moon"));
        SwingUtilities.invokeLater(click(item(moon, "Map of Maps...")));
        CMapWnd w = window("CMapWnd", "Map of Maps - Moons");
        // Moons holds only Moon; Earth appears because Moon links to it.
        assertEquals("[Earth, Moon]", labels(map(w)).toString());
        assertNotNull(stored(ri("M3/Moons").getResourceId()).get("mapOfMapsRef"));
        // Only the map's own folder gets the key, not the top folder.
        assertNull(stored(ri("M3").getResourceId()).get("mapOfMapsRef"));
        close(w);
        close(moon);
    }

    @Test(timeout = 90000)
    public void m3_aStoredCmapFileCopiedIntoAFolderMakesTheMomOfThatFolder() throws Exception {
        ObjectId rocks = folder(PrivServer.getPrivServer().getRootFolderId(), "Rocks").getResourceId();
        // Copies the stored file of M3/Earth straight into the new folder's directory on disk.
        java.nio.file.Files.copy(new File(nlk.resio.ProjectManager.getPathname(ri("M3/Earth").getResourceId())).toPath(),
                new File(nlk.resio.ProjectManager.getPathname(rocks), "Granite.cmap").toPath());
        // The folder's table of contents must list the copied file, which is its first and only
        // entry.
        ResourceInfo granite = (ResourceInfo) PrivServer.getPrivServer().getFolderTOC(rocks).firstElement();
        CMapWnd w = open(granite);
        SwingUtilities.invokeLater(click(item(w, "Map of Maps...")));
        close(window("CMapWnd", "Map of Maps - Rocks"));
        assertNotNull(stored(rocks).get("mapOfMapsRef"));
        close(w);
    }

    @Test(timeout = 90000)
    public void m4_aChangedFolderOffersARebuildFromThePopupAndWhenTheMomOpens() throws Exception {
        CMapWnd earth = open(ri("M4/Earth"));
        // createMom is called directly here, not through the menu, to set up a MoM that the later
        // saves make out of date.
        MomMod.getMomMod().createMom(ri("M4").getResourceId(), earth);
        close(window("CMapWnd", "Map of Maps - M4"));
        ObjectId momId = ((ResourceReference) stored(ri("M4").getResourceId()).get("mapOfMapsRef")).getResourceId();
        // The pause puts the saves that follow after the MoM's time, so the checker counts them.
        Thread.sleep(10);
        save(ri("M4/Earth"), new ResourceInfo[] { ri("M4/Sun") });
        // Earth now links only to Sun, and Mars is a new map in Planets.
        save(cmap("M4/Mars", ri("M4/Planets")), new ResourceInfo[] { ri("M4/Earth") });
        select("M4");
        // A pressed right button with the popup flag set, 5 px inside the selected row, opens the
        // tree's context menu.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Rectangle r = _tree.getPathBounds(_tree.getSelectionPath());
                _tree.dispatchEvent(new MouseEvent(_tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
            }
        });
        // A null type makes window look for a showing popup menu.
        JPopupMenu popup = (JPopupMenu) window(null, null);
        SwingUtilities.invokeLater(click((AbstractButton) find(popup, JMenuItem.class, "Map of Maps...")));
        // press returns the listed changes, whose names are paths below M4 joined with a
        // backslash, such as Planets\Mars. Answering No opens the existing MoM without a rebuild,
        // so Mars is still absent.
        String changes = press("No");
        assertTrue(changes, changes.contains("added   Planets\\Mars") && changes.contains("edited  Planets\\Earth"));
        CMapWnd w = window("CMapWnd", "Map of Maps - M4");
        assertFalse(labels(map(w)).contains("Mars"));
        close(w);
        // start() runs the open on its own thread, because the open raises the Yes/No dialog that
        // is answered below.
        new OpenResourceThread(_core, null, _sid, ri("M4").getResourceId(), momId, "Map of Maps - M4", null).start();
        long t0 = System.currentTimeMillis();
        press("Yes");
        // Polls for up to 30 s until the stored MoM's added time reaches t0, which shows that the
        // rebuilt copy has been saved.
        for (long end = t0 + 30000; stored(momId).getTimeResourceAddedRef().getTime() < t0; Thread.sleep(100))
            assertTrue(System.currentTimeMillis() < end);
        // The MoM is read back from the M4 folder, which holds it as its project.
        ConceptMap rebuilt = (ConceptMap) PrivServer.getPrivServer().getResourceReader(ri("M4").getResourceId(), momId).readResource();
        assertEquals("[Earth, Mars, Moon, Sun]", labels(rebuilt).toString());
        close(window("CMapWnd", "Map of Maps - M4"));
        close(earth);
    }

    @Test(timeout = 90000)
    public void m5_fromAMapDeepInTheTreeTheNearestMomAboveOpensCentredOnItsConcept() throws Exception {
        // Moon sits two folders below M5, and M5 is the only folder that gets a MoM here.
        CMapWnd moon = open(ri("M5/Moon"));
        MomMod.getMomMod().createMom(ri("M5").getResourceId(), moon);
        CMapWnd w = window("CMapWnd", "Map of Maps - M5");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Shrinks the MoM window to 200 by 150, so only a small part of the map shows and
                // Moon's centre has to be brought into it.
                w.setSize(200, 150);
                w.validate();
            }
        });
        final CMapComponent comp = w.getCMapComponentInFocus();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The key binding is processed on the event thread against Moon's map, as the menu
                // shortcut would be.
                SwingUtilities.processKeyBindings(new KeyEvent(moon.getCMapComponentInFocus(), KeyEvent.KEY_PRESSED,
                        System.currentTimeMillis(), SysUtils.metaMask(), KeyEvent.VK_M, 'M'));
            }
        });
        GraphicalEntity sel = null;
        // Polls for up to 30 s until the MoM view has a selected entity, then checks the first
        // one.
        for (long end = System.currentTimeMillis() + 30000; sel == null; Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end);
            Enumeration e = comp.getSelectedGraphicalEntitys();
            sel = e.hasMoreElements() ? (GraphicalEntity) e.nextElement() : null;
        }
        assertEquals("Moon", ((Concept) sel.getEntityRef()).getLabel());
        Rectangle b = sel.getBounds(comp.getDrawingContext());
        // Here, centred means the centre of Moon's box lies inside the visible rectangle.
        assertTrue(comp.getVisibleRect().contains(b.getCenterX(), b.getCenterY()));
        close(w);
        close(moon);
    }

    @Test(timeout = 90000)
    public void m6_createMomAsksWhenAnAncestorHasOneAndTheWrapperIsSavedToDisk() throws Exception {
        CMapWnd sun = open(ri("M6/Sun"));
        MomMod.getMomMod().createMom(ri("M6").getResourceId(), sun);
        close(window("CMapWnd", "Map of Maps - M6"));
        // createMom runs on its own thread because it waits on a question dialog when an ancestor
        // folder already has a MoM.
        new Thread() {
            public void run() {
                MomMod.getMomMod().createMom(ri("M6/Planets").getResourceId(), sun);
            }
        }.start();
        // indexOf > 0 requires the phrase to appear after the start of the message.
        assertTrue(press("Yes").indexOf("already has a Map of Maps") > 0);
        CMapWnd w = window("CMapWnd", "Map of Maps - Planets");
        // Planets covers Earth and Moon, which is in its subfolder Moons; Sun appears as a link
        // target.
        assertEquals("[Earth, Moon, Sun]", labels(map(w)).toString());
        close(w);
        close(sun);
        Hashtable sub = new Hashtable();
        edu.cyverix.ds.graph.Graph g = new edu.cyverix.ds.graph.Graph("g", 0);
        g.addVertex(0, new edu.cyverix.ds.graph.hvInfo("Lone", 60, 20, 60, 20, "Lone"));
        // a link with no cached name cannot be converted: its vertex and its edge are left out
        g.addVertex(1, new edu.cyverix.ds.graph.hvInfo(new ResourceLink(new ResourceReference(_sid, null, new ObjectId()), "Old", "", null,
                CMAP, null), 60, 20, 60, 20, "Old"));
        g.addEdge(0, 1, null);
        CMapWrapper cw = CMapWrapper.CMapWFromGraph(g, sub, _sid, new ObjectId(), new ObjectId(), "Disk", "d", "me", "me", null);
        long n = cw.saveToDisk(_dir.getRoot().getPath());
        // saveToDisk writes Disk.cmap under the given directory and returns a positive count equal
        // to the file's length.
        assertTrue(n > 0 && n == new File(_dir.getRoot(), "Disk.cmap").length());
        // Loads the file back; only the Lone vertex remains as a concept.
        assertEquals(1, ((ConceptMap) new SerializingObjectFreezer(new java.io.FileInputStream(new File(_dir.getRoot(), "Disk.cmap")))
                .loadObject()).getNumConcepts());
    }

    @Test(timeout = 90000)
    public void m_anEmptyFolderAFolderWithoutMapsAndAnUnsavedMapAreAnsweredWithAMessage() throws Exception {
        // Empty has no resources at all, Texts has one text file, and Draft was never stored; each
        // case gets its own message.
        select("Empty");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Meta+M sent to the tree triggers the same action as the menu item.
                SwingUtilities.processKeyBindings(new KeyEvent(_tree, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                        SysUtils.metaMask(), KeyEvent.VK_M, 'M'));
            }
        });
        assertTrue(press("Ok").indexOf("There are no resources to make a Map of Maps of in \"Empty\"") > 0);
        select("Texts");
        SwingUtilities.invokeLater(click(item(_views, "Map of Maps...")));
        // Matched exactly, including the two spaces before the folder name and the closing
        // newline.
        assertEquals("There are no cmaps to make a Map of Maps of in  \"Texts\"\n", press("Ok"));
        // A map window made directly from Core and shown with an unstored map whose ResourceInfo
        // has no cached folder.
        final CMapWnd w = (CMapWnd) _core.createWnd("CMapWnd", false);
        ConceptMap m = new ConceptMap(new ObjectId());
        m.setResourceInfoRef(new ResourceInfo("Draft", "", "guest", "guest", CMAP));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                w.showCMap(new GraphicalConceptMap(m), null);
                w.setVisible(true);
            }
        });
        SwingUtilities.invokeLater(click(item(w, "Map of Maps...")));
        assertEquals("Resource [Draft] is not inside a folder.\nA Map of Maps cannot be made for it.", press("Ok"));
        close(w);
        // None of the refused requests left a key on Empty.
        assertNull(stored(ri("Empty").getResourceId()).get("mapOfMapsRef"));
    }

    @Test(timeout = 90000)
    public void cancelEndsTheWalkOfTheFolderAndClosesTheDialog() throws Exception {
        final ResourceInfo many = stored(ri("Many").getResourceId());
        final RecurserMomCreator[] c = new RecurserMomCreator[1];
        // The creator is built on the event thread through invokeLater, so this thread stays free
        // to press Cancel on the dialog it shows. c[0] is set only once the constructor returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                c[0] = new RecurserMomCreator(MomMod.getMomMod()._session, many, new Hashtable(), null, null, 0);
            }
        });
        press("Cancel");
        // Waits up to 30 s for the constructor to finish, then up to 30 s more for its worker
        // thread to end.
        for (long end = System.currentTimeMillis() + 30000; c[0] == null; Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end);
        c[0]._thread.join(30000);
        assertTrue(c[0].wasCancelled() && !c[0]._thread.isAlive());
        // 401 lies just above the 400 maps in Many; on failure, the message shows the progress
        // actually reached.
        assertTrue("" + c[0].getLastProgress(), c[0].getLastProgress() < 401);
    }

    // ---- the rules

    @Test(timeout = 90000)
    public void theMomsBoxesAreApartInsideTheCanvasAndItsConnectionsJoinTheNodesOfItsLinks() throws Exception {
        // Self links to itself and to Sun, which adds a loop to the layout.
        save(cmap("Lay/Self", ri("Lay")), new ResourceInfo[] { ri("Lay/Self"), ri("Lay/Sun") });
        RecurserMomCreator c = new RecurserMomCreator(MomMod.getMomMod()._session, stored(ri("Lay").getResourceId()), new Hashtable(),
                null, null, 0);
        // The creator's graphical map is read straight from it instead of through a window.
        GraphicalConceptMap g = c.getMOMWrapper().getGraphicalCMap();
        Vector boxes = new Vector();
        int connections = 0;
        for (Enumeration e = g.getGraphicalEntityRefs(); e.hasMoreElements();) {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            if (ge instanceof GraphicalConnection) {
                GraphicalConnection gc = (GraphicalConnection) ge;
                // Each drawn connection's ends must be the drawings of its model connection's
                // first and second nodes.
                assertSame(gc.getConnectionRef().getFirstNodeRef(), gc.getFirstGraphicalNodeRef().getNodeRef());
                assertSame(gc.getConnectionRef().getSecondNodeRef(), gc.getSecondGraphicalNodeRef().getNodeRef());
                connections++;
            } else if (ge instanceof GraphicalNode) {
                // Each box is measured with Mom.DRWC, must lie inside the canvas and must not
                // overlap any box seen before it.
                Rectangle b = ge.getBounds(Mom.DRWC);
                assertTrue(b.x >= 0 && b.y >= 0 && b.x + b.width <= g.getCanvasWidth() && b.y + b.height <= g.getCanvasHeight());
                for (int i = 0; i < boxes.size(); i++)
                    assertFalse(b + " " + boxes.get(i), b.intersects((Rectangle) boxes.get(i)));
                boxes.add(b);
            }
        }
        // Four maps (Sun, Earth, Moon and Self) and one phrase for each give 4 + 4 = 8 boxes. The
        // connections are 4 from concept to phrase plus 7 links, the five of the solar tree and
        // Self to Self and Self to Sun, so 4 + 7 = 11.
        assertEquals(8, boxes.size());
        assertEquals(11, connections);
    }

    @Test(timeout = 90000)
    public void theCheckerListsWhatChangedAfterTheMomWasMadeBeyondAGraceForTheMomAndItsFolder() throws Exception {
        // t is taken before the saves, and the MoM below is dated from it.
        long t = System.currentTimeMillis();
        Thread.sleep(10);
        save(ri("Chk/Earth"), new ResourceInfo[0]);
        save(cmap("Chk/Mars", ri("Chk/Moons")), new ResourceInfo[0]);
        ResourceInfo other = cmap("Chk/Other", ri("Chk"));
        // Other carries momFolderRef for Chk and is not listed as a change; late.txt is not a cmap
        // and is not listed either.
        other.put("momFolderRef", new ResourceReference(_sid, null, ri("Chk").getResourceId()));
        save(other, new ResourceInfo[0]);
        ResourceManagerMod.saveBytes(_sid, ri("Chk").getResourceId(), new ResourceInfo("late.txt", "", "guest", "guest",
                new MIMEType("text", "plain")), "x".getBytes(), "guest", "guest");
        ResourceInfo mom = new ResourceInfo("Mom", "", "guest", "guest", CMAP), folder = stored(ri("Chk").getResourceId());
        mom.setNewResourceId(new ObjectId());
        // The MoM exists only in memory, and its added time is t.
        mom.setTimeResourceAddedRef(new ExtDate());
        mom.getTimeResourceAddedRef().setTime(t);
        mom.setTimeResourceModifiedRef(new ExtDate());
        // The MoM is modified 1500 ms after t and the folder 1900 ms after t, both within the
        // grace, so only Earth's edit and Mars's addition are listed.
        mom.getTimeResourceModifiedRef().setTime(t + 1500);
        folder.getTimeResourceModifiedRef().setTime(t + 1900);
        RecurserMomChecker c = new RecurserMomChecker(MomMod.getMomMod()._session, mom, folder);
        assertEquals(c.getChanges().toString(), 2, c.getChanges().size());
        // Each ] becomes a comma, so both contains checks can require the comma that ends an
        // entry.
        String changes = c.getChanges().toString().replace(']', ',');
        assertTrue(changes, changes.contains(":   edited  Planets\\Earth,") && changes.contains(":   added   Planets\\Moons\\Mars,"));
        assertEquals(3, c.getTableOfSubfolderIds().size());
        // At 2500 ms both pass the grace and are listed too, which makes 4 changes.
        mom.getTimeResourceModifiedRef().setTime(t + 2500);
        folder.getTimeResourceModifiedRef().setTime(t + 2500);
        c = new RecurserMomChecker(MomMod.getMomMod()._session, mom, folder);
        assertEquals(4, c.getChanges().size());
        assertTrue(c.getChanges().toString().contains("Map of Maps modified") && c.getChanges().toString().contains("Folder modified, \"Chk\""));
    }

    @Test(timeout = 90000)
    public void theNearestMomUpTheFoldersIsFoundAndAKnowledgeModelEndsTheSearch() throws Exception {
        MomSessionManager s = MomMod.getMomMod()._session;
        // No folder above Moon has a key yet.
        assertNull(s.findMomForResource(ri("Near/Moon")));
        key("Near", ri("Near/Sun"));
        key("Near/Planets", ri("Near/Earth"));
        // Gone is never saved, so the key on Moons names a map that does not exist; the search
        // goes on to Planets and returns Earth.
        key("Near/Moons", cmap("Near/Gone", ri("Near/Moons")));
        assertEquals(ri("Near/Earth").getResourceId(), s.findMomForResource(ri("Near/Moon")).getResourceId());
        // A map in a folder with a key gets that folder's MoM, which here is Sun itself.
        assertEquals(ri("Near/Sun").getResourceId(), s.findMomForResource(ri("Near/Sun")).getResourceId());
        ResourceInfo moons = stored(ri("Near/Moons").getResourceId());
        // Retyping Moons as a knowledge model while keeping its key makes the search stop there:
        // Moon gets no MoM even though Planets has one.
        ResourceInfo km = new ResourceInfo("Moons", "", "guest", "guest", Mom.V3KMODEL);
        km.put("mapOfMapsRef", moons.get("mapOfMapsRef"));
        PrivServer.getPrivServer().setResourceInfo(null, moons.getResourceId(), km);
        assertNull(s.findMomForResource(ri("Near/Moon")));
    }

    /** Gives the folder a MOM key naming the map. */
    static void key(String folder, ResourceInfo mom) throws Exception {
        // Reads the stored folder, adds the key and writes the folder back.
        ResourceInfo f = stored(ri(folder).getResourceId());
        f.put("mapOfMapsRef", new ResourceReference(_sid, mom.getCachedProjectId(), mom.getResourceId()));
        PrivServer.getPrivServer().setResourceInfo(null, f.getResourceId(), f);
    }

    // ---- the Views window, menus, dialogs

    /** Selects the node of My Cmaps at that path (none: clears the selection). */
    static void select(String... path) throws Exception {
        // Child 0 of the tree's root is the My Cmaps node.
        TreeNode n = (TreeNode) _tree.getModel().getRoot();
        n = n.getChildAt(0);
        for (int i = 0; i < path.length; i++)
            n = child(n, path[i]);
        final TreePath tp = path.length == 0 ? null : new TreePath(((DefaultMutableTreeNode) n).getPath());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (tp == null)
                    _tree.clearSelection();
                else
                    _tree.setSelectionPath(tp);
            }
        });
    }

    static TreeNode child(final TreeNode n, String label) throws Exception {
        // Expands n on the event thread and retries every 100 ms for up to 30 s, because its
        // children may not be there right after expanding. A label must equal the child's toString
        // exactly.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    _tree.expandPath(new TreePath(((DefaultMutableTreeNode) n).getPath()));
                }
            });
            for (int i = 0; i < n.getChildCount(); i++)
                if (n.getChildAt(i).toString().equals(label))
                    return n.getChildAt(i);
        }
        fail("no " + label);
        return null;
    }

    static boolean enabled(JMenuItem item, boolean b) throws Exception {
        // Menu state follows selection changes on the event thread, so this polls for up to 10 s
        // and then reports whether the state it ends with is the one wanted.
        for (long end = System.currentTimeMillis() + 10000; item.isEnabled() != b && System.currentTimeMillis() < end;)
            Thread.sleep(50);
        return item.isEnabled() == b;
    }

    static JMenuItem item(CoreWnd w, String label) {
        JMenuItem ret = (JMenuItem) find(w.getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class, label);
        assertNotNull(ret);
        return ret;
    }

    static Runnable click(final AbstractButton b) {
        return new Runnable() {
            public void run() {
                b.doClick();
            }
        };
    }

    /** Waits for the showing window of that class name and title (a popup: no name). */
    static <T> T window(String type, String title) throws Exception {
        // For a named type, returns the first showing CoreWnd whose container type matches and,
        // when a title is given, whose title matches too; fails after 30 s.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Window[] ws = Window.getWindows();
            for (int i = 0; i < ws.length; i++)
                if (type == null) {
                    // For popups, returns the first showing popup menu found inside any showing
                    // window.
                    Component p = ws[i].isShowing() ? find(ws[i], JPopupMenu.class, null) : null;
                    if (p != null && p.isShowing())
                        return (T) p;
                } else if (ws[i].isShowing() && ws[i] instanceof CoreWnd && ((CoreWnd) ws[i]).getContainerType().equals(type)
                        && (title == null || title.equals(((CoreWnd) ws[i]).getTitle())))
                    return (T) ws[i];
        }
        fail("no window " + type + " " + title);
        return null;
    }

    /** Waits for a dialog with that button, presses it; returns the dialog's message or its list of changes. */
    static String press(String button) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Window[] ws = Window.getWindows();
            for (int i = 0; i < ws.length; i++) {
                // Only showing JDialogs are searched, and the first one holding a button with that
                // exact trimmed text is used.
                if (!(ws[i] instanceof JDialog) || !ws[i].isShowing())
                    continue;
                final AbstractButton b = (AbstractButton) find((Container) ws[i], AbstractButton.class, button);
                if (b == null)
                    continue;
                JOptionPane pane = (JOptionPane) find((Container) ws[i], JOptionPane.class, null);
                JList list = (JList) find((Container) ws[i], JList.class, null);
                // The text is the option pane's message, if there is a pane, followed by each list
                // row and a newline.
                String text = pane != null ? String.valueOf(pane.getMessage()) : "";
                for (int k = 0; list != null && k < list.getModel().getSize(); k++)
                    text += list.getModel().getElementAt(k) + "\n";
                // The click is queued on the event thread and the text is returned at once, so
                // this thread does not block while the dialog closes and its action runs.
                SwingUtilities.invokeLater(click(b));
                return text;
            }
        }
        fail("no dialog with " + button);
        return null;
    }

    static Component find(Container c, Class type, String text) {
        // Searches depth first. The children of a JMenuItem, JMenu included, are not searched, so
        // items inside a submenu are not found. When text is given, each component of the wanted
        // type is cast to AbstractButton, so the type must be a kind of button.
        Component[] cs = c instanceof JMenuItem ? new Component[0] : c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (type.isInstance(cs[i]) && (text == null || text.equals(((AbstractButton) cs[i]).getText().trim())))
                return cs[i];
            Component found = cs[i] instanceof Container ? find((Container) cs[i], type, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
