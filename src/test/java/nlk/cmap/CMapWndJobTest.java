/*
 * Stores a one-concept cmap on a private server in a temporary folder, opens it again through
 * OpenResourceThread into a CMapWnd, and drives that window through module events and its File
 * menu. The map must be saved first, because only the save reply supplies the resource id that the
 * opening needs. The concept edit is posted before Save is clicked, so the stored copy read back
 * later carries the new label. Afterwards the test checks the stored map, the folder's contents,
 * the resource linked to the concept and the images written by two pastes.
 */
package nlk.cmap;

import static org.junit.Assert.*;

import core.base.Core;
import core.util.EventSynchronizer;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.cmap.CMapModifyConceptTextEvt;
import nlk.event.cmap.CMapPasteFromClipboardEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.resio.PrivServer;
import nlk.resourceManager.ResourceManagerMod;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.OpenResourceThread;

import org.junit.Test;
import nlk.base.GraphicalResourceGroup;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.event.cmap.CMapAddResourcesEvt;
import nlk.util.resourceChoosers.FileSystemEntry;

/**
 * K2: a stored cmap opened as the Views window opens it comes up in a CMapWnd; edited, given a
 * resource (stored beside it and linked to its concept) and saved, it is stored so; each image pasted
 * onto its concept is stored as a resource of its own.
 */
public class CMapWndJobTest {
    /**
     * Wraps one object in a raw Vector, the form in which CMapAddResourcesEvt is given its list of
     * entries below.
     */
    private static java.util.Vector one(Object o) {
        java.util.Vector v = new java.util.Vector();
        v.add(o);
        return v;
    }

    @Test
    public void cmapOpensInAMapWindowAndIsSavedFromItsFileMenu() throws Exception {
        // Serves as the server root and the settings base, and the pasted images are later read
        // back from its "place" subfolder.
        File dir = Files.createTempDirectory("cmapwnd").toFile();
        // Must run before any getPrivServer call below, since those read the server set up here.
        PrivServer.init(dir, new CMapSettings(dir));
        Properties types = new Properties();
        types.load(getClass().getResourceAsStream("/nlk/wndtypes.properties"));
        Core core = new Core(new CMapSettings(dir), types, false);
        // Modules are loaded by class name; the save, open, edit and paste events below are
        // handled by what they register.
        core.loadModules(new String[] { "nlk.resourceManager.ResourceManagerMod", "nlk.cmap.CMapWndMod", "nlk.cmap.CMapRenderMod" });
        ConceptMap cmap = new ConceptMap(new ObjectId());
        GraphicalConceptMap gcmap = new GraphicalConceptMap(cmap);
        Concept sun = new Concept();
        sun.setLabel("Sun");
        cmap.addConceptRef(sun);
        // Without a graphical rep on gcmap the window would have no node to show, and the
        // enumeration read for the shown concept below would be empty.
        sun.addGraphicalRepRef(gcmap, new GraphicalConcept(sun));
        // The name "Sky" is what the window title is checked against after opening.
        ResourceInfo ri = new ResourceInfo("Sky", "", "guest", "guest", new MIMEType("x-cmap", "x-storable"));
        cmap.setResourceInfoRef(ri);
        ObjectId sid = PrivServer.getPrivServer().getServerId(), fid = PrivServer.getPrivServer().getRootFolderId();
        // The synchronizer posts the save and waits for the matching reply, whose ResourceInfo
        // holds the id the server assigned.
        EventSynchronizer sync = new EventSynchronizer(core, null);
        sync.addEventToPost(new SaveResourceEvt(null, sid, fid, ri, "guest", "guest", cmap, null, false));
        sync.addExpectedReplyEvent(new SaveResourceRepEvt());
        sync.go(0, 5);
        ObjectId rid = ((SaveResourceRepEvt) sync.getReplyEvent())._resourceInfo.getResourceId();

        // run() is called directly rather than start(), so the window exists by the time the
        // instances are listed below.
        new OpenResourceThread(core, null, sid, fid, rid, "Sky", null).run();
        Enumeration wnds = core.getAllWndInstances("CMapWnd");
        // Only one map window has been opened, so the first instance is the one for "Sky".
        CMapWnd wnd = (CMapWnd) wnds.nextElement();
        assertEquals("Sky", wnd.getTitle());
        CMapComponent comp = wnd.getCMapComponentInFocus();
        GraphicalConcept shown = (GraphicalConcept) comp.getGraphicalConceptMapRef().getGraphicalEntityRefs().nextElement();
        assertEquals("Sun", shown.getNodeLabel());

        // The rename goes through a posted event rather than setLabel, so it takes the same module
        // path as an edit made in the window.
        CMapModifyConceptTextEvt text = new CMapModifyConceptTextEvt();
        text._cmapComp = comp;
        text._ge = shown;
        text._text = "Moon";
        core.postModuleEvt(text);
        // Menu 0 is searched by label for Save; doClick runs the save on this thread, so the
        // stored map can be read back right after.
        JMenu file = wnd.getJMenuBar().getMenu(0);
        for (int i = 0; i < file.getItemCount(); i++)
            if (file.getItem(i) != null && "Save".equals(file.getItem(i).getText()))
                ((JMenuItem) file.getItem(i)).doClick();
        File photo = new File(dir, "photo.jpg");
        // Three bytes, so the resource size checked below must be 3.
        Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
        // After this the folder is expected to hold two entries, the map and the photo stored
        // beside it.
        core.postModuleEvt(new CMapAddResourcesEvt(null, one(new FileSystemEntry(photo, null)), shown, comp));
        ConceptMap stored = (ConceptMap) ResourceManagerMod.getResourceReader(sid, fid, rid, "guest", "guest").readResource();
        assertEquals("Moon", ((Concept) stored.getConceptRefs().nextElement()).getLabel());
        assertEquals(2, PrivServer.getPrivServer().getFolderTOC(fid).size());
        // Walks from the node to its first resource group, then to that group's first link, to
        // reach the id of the stored photo.
        ResourceLink link = (ResourceLink) ((ResourceGroup) shown.getNodeRef().getResourceGroupRefs().nextElement()).getResourceLinkRefs().nextElement();
        ObjectId photoId = link.getResourceReferenceRef().getResourceId();
        assertEquals(3, PrivServer.getPrivServer().getResourceInfo(photoId).getResourceSize());
        // Draw order is fetched with the component's drawing context; the resource group is
        // expected to come last.
        assertTrue(comp.getGraphicalConceptMapRef().getDrawOrderListOfGEs(comp.getDrawingContext(), true).lastElement() instanceof GraphicalResourceGroup);
        // A one-slot array lets the anonymous Transferable hand out whichever image the loop has
        // put there last.
        final BufferedImage[] img = new BufferedImage[1];
        Transferable image = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.imageFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return DataFlavor.imageFlavor.equals(f);
            }

            public Object getTransferData(DataFlavor f) {
                return img[0];
            }
        };
        // The concept is selected so each paste lands on it.
        comp.selectGraphicalEntity(shown, null);
        // Two pastes, of widths 5 and 6; the widths read back from image.jpg and image-2.jpg show
        // that each paste became its own file and which came first.
        for (int w = 5; w < 7; w++) {
            img[0] = new BufferedImage(w, 8, BufferedImage.TYPE_INT_RGB);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(image, null);
            CMapPasteFromClipboardEvt paste = new CMapPasteFromClipboardEvt();
            paste._cmapComp = comp;
            core.postModuleEvt(paste);
        }
        assertEquals(5, ImageIO.read(new File(dir, "place/image.jpg")).getWidth());
        assertEquals(6, ImageIO.read(new File(dir, "place/image-2.jpg")).getWidth());
        wnd.dispose();
    }
}
