/*
 * The core drives the module in order: initialize keeps the core, addMenus puts Save into map
 * windows, and addEvtHandlers routes three events to handler methods by name. Showing reads the
 * cmap, opens a window on its selected graphical representation, lets listeners attach to the new
 * component, and replies with the window. Saving sends the window's concept map back to the server
 * and folder cached in the reader's resource info, then waits for the reply. Adding resources
 * saves each file as a new resource, collects links into one group, and adds the group to the
 * map's component.
 */
package nlk.cmap;

import core.base.Core;
import core.base.MenuItemParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalResourceGroup;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.event.cmap.CMapAddResourcesEvt;
import nlk.event.cmap.CMapRegisterListenersEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resourceManager.ResourceManagerMod;
import nlk.util.CMapComponent;
import nlk.util.IconMapper;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.resourceChoosers.FileSystemEntry;
import nlk.util.resourceChoosers.LinkEntry;

/**
 * The cmap window module: shows a cmap (x-cmap) asked for by ShowResourceInWnd_ResReaderEvt in a
 * CMapWnd, made editable through CMapRenderMod; File/Save stores the map where it was read from
 * (SaveResourceEvt); CMapAddResourcesEvt links the resources given (LinkEntry) and the files given,
 * stored beside the map (FileSystemEntry), to a concept as a new resource group.
 */
public class CMapWndMod implements Module {
    /**
     * Both the menu item and its handler registration use these strings, so changing one without
     * the other leaves Save with no handler.
     */
    static final String WND = "CMapWnd", SAVE = "File/Save";
    private Core _core;

    public void initialize(Core core) {
        _core = core;
    }

    public void addMenus() {
        // Ctrl+S is bound as the item's keystroke.
        _core.addWndMenuItem(this, WND, SAVE, new MenuItemParams("Save", 100, KeyEvent.VK_S,
                KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK)));
    }

    public void addEvtHandlers() throws Exception {
        // Handlers are found by method name, so renaming a handler method breaks its registration.
        _core.registerForModuleEvt(this, new ShowResourceInWnd_ResReaderEvt(), this, "hndlShowResource", 5);
        _core.registerForWndMenuItemEvt(this, WND, SAVE, new MenuItemChosenEvt(), this, "hndlSave", 5);
        _core.registerForModuleEvt(this, new CMapAddResourcesEvt(), this, "hndlAddResources", 5);
    }

    /** Opens a cmap in a new map window and replies with the window. */
    public void hndlShowResource(ShowResourceInWnd_ResReaderEvt evt) throws Exception {
        ResourceInfo ri = evt.resReader.getResourceInfo();
        // Resources without info, or of any other major type, are left alone and get no reply from
        // here.
        if (ri == null || !"x-cmap".equals(ri.getResourceMIMETypeRef().getMajorType()))
            return;
        ConceptMap cmap = (ConceptMap) evt.resReader.readResource();
        CMapWnd wnd = (CMapWnd) _core.createWnd(WND, false);
        // The window shows the map's selected graphical representation, not the concept map
        // itself, and keeps the reader for saving.
        wnd.showCMap((GraphicalConceptMap) cmap.getSelectedGraphicalRepRef(), evt.resReader);
        // The registration event carries the new component, so its handlers can attach before the
        // window becomes visible.
        CMapRegisterListenersEvt reg = new CMapRegisterListenersEvt(this);
        reg._cmapComp = wnd.getCMapComponentInFocus();
        _core.postModuleEvt(reg);
        // Sets a 700 by 550 starting size, which is then cut to the visible screen area when the
        // window opens.
        wnd.setSize(700, 550);
        wnd.restrictSizeToVisibleAreaOnOpen(true);
        wnd.setVisible(true);
        ResourceWndShownEvt shown = new ResourceWndShownEvt(this);
        shown.resWnd = wnd;
        evt.reply(shown);
    }

    /** Stores the window's map over the resource it was read from. */
    public void hndlSave(MenuItemChosenEvt evt) throws Exception {
        CMapWnd wnd = (CMapWnd) evt.menuContainer;
        CMapComponent comp = wnd.getCMapComponentInFocus();
        // Any text edit in progress is ended before the map is taken for saving.
        comp.stopTextEditNode();
        ResourceInfo ri = wnd.getResourceReader().getResourceInfo();
        EventSynchronizer sync = new EventSynchronizer(_core, this);
        sync.addEventToPost(new SaveResourceEvt(this, ri.getCachedServerId(), ri.getCachedProjectId(), ri, "guest", "guest",
                comp.getGraphicalConceptMapRef().getConceptMapRef(), null, true));
        sync.addExpectedReplyEvent(new SaveResourceRepEvt());
        // Posts the save and waits through the synchronizer; its reply is then taken from it.
        sync.go(0, 5);
        SaveResourceRepEvt rep = (SaveResourceRepEvt) sync.getReplyEvent();
        // Only a failure shows a dialog, titled with the resource name; a successful save is
        // silent.
        if (rep._exception != null)
            CoreOptionPane.showMessageDialog(wnd, rep._exception.getMessage(), ri.getResourceName(), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Links the request's resources and files (each file stored beside the map), as one resource
     * group, to the concept (of a group, its concept); given the map, to a new concept named after the first.
     */
    public void hndlAddResources(CMapAddResourcesEvt evt) throws Exception {
        CMapComponent comp = evt._cmapComp;
        // A resource group target is swapped for the node it hangs on, so the new group joins that
        // same concept.
        GraphicalEntity to = evt._geAddTo instanceof GraphicalResourceGroup
            ? ((GraphicalResourceGroup) evt._geAddTo).getGraphicalNodeRef() : evt._geAddTo;
        // Only a component inside a CMapWnd has a map resource; otherwise files go to the private
        // server's root folder.
        ResourceInfo mapRi = comp.getContainingCoreWnd() instanceof CMapWnd
            ? ((CMapWnd) comp.getContainingCoreWnd()).getResourceReader().getResourceInfo() : null;
        ObjectId sid = mapRi == null ? PrivServer.getPrivServer().getServerId() : mapRi.getCachedServerId();
        ObjectId fid = mapRi == null ? PrivServer.getPrivServer().getRootFolderId() : mapRi.getCachedProjectId();
        ResourceGroup rg = new ResourceGroup();
        // The icon key comes from the first entry that yields a non-null one.
        String key = null;
        for (Enumeration e = evt._entries.elements(); e.hasMoreElements();) {
            Object entry = e.nextElement();
            ResourceLink rl;
            if (entry instanceof LinkEntry) {
                rl = ((LinkEntry) entry).getResourceLink();
                key = key != null ? key : ((LinkEntry) entry).getResourceGroupKey();
            } else if (entry instanceof FileSystemEntry) {
                File f = ((FileSystemEntry) entry).getFile();
                MIMEType type = MIMETypeFileInfoMapper.getMIMEType(f);
                String name = f.getName();
                ResourceInfo ri = null;
                // Each retry builds the name from the original file name, so the numbers do not
                // pile up. The regex puts the suffix before the last extension: "photo.jpg"
                // becomes "photo-2.jpg" and then "photo-3.jpg", "a.b.c" becomes "a.b-2.c", and
                // "notes" becomes "notes-2".
                for (int n = 2; ri == null; n++) { // a name used in the folder is refused (41): image-2.jpg, image-3.jpg...
                    try {
                        ri = ResourceManagerMod.saveBytes(sid, fid, new ResourceInfo(name, "", "guest", "guest", type),
                                Files.readAllBytes(f.toPath()), "guest", "guest");
                    } catch (ResioXcp x) {
                        // Any error code other than 41 ends the whole request.
                        if (x.getCode() != 41)
                            throw x;
                        name = f.getName().replaceFirst("(\\.[^.]*)?$", "-" + n + "$1");
                    }
                }
                // The link points at the stored copy, by server, folder and new id, under the name
                // that was accepted.
                rl = new ResourceLink(new ResourceReference(sid, fid, ri.getResourceId()), name, "", name, type, null);
                key = key != null ? key : IconMapper.getAssociatedResourceGroupKey(type.toString());
            } else {
                // Entries of any other type are skipped and add no link.
                continue;
            }
            // The link and the group refer to each other.
            rl.setResourceGroupRef(rg);
            rg.addResourceLinkRef(rl);
        }
        // With no key, nothing is added to the map, even if links were made or files stored.
        if (key == null)
            return;
        Vector add = new Vector();
        // Any target that is not a concept gets a new concept. It is placed 80 right of the map's
        // edit bounds and 40 below their bottom, so bounds at x=100, y=50 and height 300 give
        // (180, 390).
        if (!(to instanceof GraphicalConcept)) {
            GraphicalConcept gc = new GraphicalConcept(new Concept());
            // Reads the first link, which exists because a non-null key means at least one entry
            // was used.
            gc.getNodeRef().setLabel(((ResourceLink) rg.getResourceLinkRefs().nextElement()).getResourceName());
            Rectangle r = comp.getGraphicalConceptMapRef().getEditBounds2D(comp.getDrawingContext()).getBounds();
            gc.setX(r.x + 80);
            gc.setY(r.y + r.height + 40);
            add.add(to = gc);
        }
        // The group's node is set before the graphical group is built on the concept.
        rg.setNodeRef(((GraphicalConcept) to).getNodeRef());
        GraphicalResourceGroup grg = new GraphicalResourceGroup(rg, (GraphicalConcept) to);
        grg.setIconName(key);
        add.add(grg);
        // The new concept, if there is one, comes before the group in the vector, and both go to
        // the component in one call.
        comp.addVectorOfGraphicalEntities(add, null, false, true);
    }

    public String getName() {
        return "CMap Window Module";
    }

    public String getVersion() {
        return "1.0";
    }

    public String getDescription() {
        return "Shows cmaps in map windows";
    }

    public String getAuthorAddress() {
        return "";
    }

    /**
     * These lifecycle hooks have nothing to do for this module.
     */
    public void registerDSTypes() {
    }

    public void registerPopupTypes() {
    }

    public void addDSInstances() {
    }

    public void getFromCore() {
    }

    public void initCompleted() {
    }

    /**
     * The module never blocks termination.
     */
    public boolean okToTerminate() {
        return true;
    }

    public void preliminaryCleanup() {
    }

    public void finalCleanup() {
    }
}
