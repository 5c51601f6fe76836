/*
 * A Core module whose lifecycle methods run in order: initialize stores the core, the static _mod
 * and the I18N strings; addMenus and addEvtHandlers attach the File menu items and event handlers
 * by name; and initCompleted opens the first Views window. FolderBrowserWnd reads _mod for its
 * strings and writes _lastSelectedIsLocal on each selection, which handleGetSelectedViewNodeEvt
 * then reports. The new-folder and new-cmap handlers share one path: they ask for a name, load the
 * target folder in the window, call a static ResourceManagerMod method, reload the folder, and on
 * a ResioXcp show the error through failed.
 */
package nlk.folderBrowser;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.exception.resio.ResioXcp;
import nlk.resourceManager.ResourceManagerMod;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.OpenResourceThread;
import nlk.util.resourceChoosers.EditLinkDialog;

/**
 * The folder browser: opens the Views window at start and more on request (NewFolderBrowserWndEvt),
 * tells whether the node last selected is in My Cmaps (GetSelectedViewNodeEvt), and makes new
 * folders and new cmaps in the selected folder from the Views window's File menu; it shows the
 * resources that are not cmaps (ShowResourceInWnd_ResReaderEvt).
 */
public class FolderBrowserMod implements Module {
    /**
     * WND is also the string FolderBrowserWnd returns as its container type, and the menu paths
     * are the keys that tie addMenus to addEvtHandlers, so all three strings must stay in step.
     */
    static final String WND = "FolderBrowserWnd", NEW_FOLDER = "File/New Folder...", NEW_CMAP = "File/New Cmap...";
    static final String RES_WND = "ResourceWnd";
    /**
     * Used as the type of each new cmap's info; its major type "x-cmap" is the one
     * handleShowResource skips.
     */
    static final MIMEType CMAP_TYPE = new MIMEType("x-cmap", "x-storable");
    /**
     * Set in initialize and read by the FolderBrowserWnd constructor, so no window may be built
     * before initialize has run.
     */
    static FolderBrowserMod _mod;
    I18N _i18n;
    /**
     * Written by the Views window's selection listener and read in handleGetSelectedViewNodeEvt;
     * volatile makes the last write visible to whichever thread reads it. It starts true, so
     * before any selection the answer is local.
     */
    volatile boolean _lastSelectedIsLocal = true;
    Core _core;

    public void initialize(Core core) {
        _core = core;
        _mod = this;
        // addMenus, getName and getDescription all use _i18n, so they depend on initialize having
        // run first.
        _i18n = new I18N(this);
    }

    public void addMenus() {
        _core.addWndMenuItem(this, WND, NEW_FOLDER, new MenuItemParams(_i18n.getString("NewFolder"), 100));
        _core.addWndMenuItem(this, WND, NEW_CMAP, new MenuItemParams(_i18n.getString("NewCmap"), 110));
    }

    public void addEvtHandlers() throws Exception {
        // The handler names are passed as strings and must match the public methods below;
        // renaming one of those methods silently breaks its registration.
        _core.registerForWndMenuItemEvt(this, WND, NEW_FOLDER, new MenuItemChosenEvt(), this, "handleNewFolder", 17);
        _core.registerForWndMenuItemEvt(this, WND, NEW_CMAP, new MenuItemChosenEvt(), this, "handleNewCmap", 17);
        _core.registerForModuleEvt(this, new GetSelectedViewNodeEvt(), this, "handleGetSelectedViewNodeEvt", 17);
        _core.registerForModuleEvt(this, new NewFolderBrowserWndEvt(), this, "handleNewFolderBrowserWndEvt", 17);
        _core.registerForModuleEvt(this, new ShowResourceInWnd_ResReaderEvt(), this, "handleShowResource", 17);
    }

    public void initCompleted() {
        try {
            // A failure only prints the trace; start-up goes on without a Views window.
            _core.createWnd(WND, false).setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleGetSelectedViewNodeEvt(GetSelectedViewNodeEvt e) {
        GetSelectedViewNodeRepEvt rep = new GetSelectedViewNodeRepEvt();
        // Answers from the cached flag rather than asking a window, so the reply reflects the last
        // selection made in any Views window.
        rep._isLocal = _lastSelectedIsLocal;
        e.reply(rep);
    }

    public void handleNewFolderBrowserWndEvt(NewFolderBrowserWndEvt e) {
        NewFolderBrowserWndRepEvt rep = new NewFolderBrowserWndRepEvt();
        try {
            // createWnd with WND yields a FolderBrowserWnd, which the cast below relies on; the
            // window is already visible when showFolder runs, so it stays open even if showFolder
            // throws.
            CoreWnd wnd = _core.createWnd(WND, false);
            wnd.setVisible(true);
            ((FolderBrowserWnd) wnd).showFolder(e._serverId, e._folderId);
        } catch (Exception x) {
            // Any failure goes back to the requester in _xcp instead of propagating; the reply
            // below is sent in both cases.
            rep._xcp = x;
        }
        e.reply(rep);
    }

    /** Asks for a name a place can store; null when the user gives none. */
    private String askName(FolderBrowserWnd wnd, String key) {
        // Loops until a valid name is given or the user cancels. A blank entry such as "   "
        // returns null, and "  maps  " is checked untrimmed, then returned as "maps".
        while (true) {
            String name = JOptionPane.showInputDialog(wnd, _i18n.getString(key + "Name"), _i18n.getString(key), JOptionPane.QUESTION_MESSAGE);
            if (name == null || name.trim().length() == 0)
                return null;
            if (EditLinkDialog.isResourceNameValid(name))
                return name.trim();
            CoreOptionPane.showMessageDialog(wnd, _i18n.getString("InvalidName"), _i18n.getString(key), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void failed(FolderBrowserWnd wnd, String name, ResioXcp x) {
        // Code 41 gets the localized NameInUse text with the name filled in; any other code shows
        // the exception's own message.
        CoreOptionPane.showMessageDialog(wnd, x.getCode() == 41 ? _i18n.getString("NameInUse", new Object[] { name }) : x.getMessage(),
                wnd.getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    public void handleNewFolder(MenuItemChosenEvt e) {
        // The menu container is the Views window whose menu was used, so the new folder goes into
        // that window's selection.
        FolderBrowserWnd wnd = (FolderBrowserWnd) e.menuContainer;
        ViewNode folder = wnd.getSelectedFolder();
        String name = askName(wnd, "NewFolder");
        // The name is asked before anything is fetched; a false from load means load has already
        // shown its error, so this returns without another message.
        if (name == null || !wnd.load(folder))
            return;
        ResourceInfo ri = folder.getResourceInfo();
        try {
            // The parent is given by the folder's cached server id and its resource id.
            ResourceManagerMod.createFolder(ri.getCachedServerId(), ri.getResourceId(), name, "guest", "guest");
            // Fetches the folder's children again and expands it so the new folder shows up.
            wnd.reload(folder);
        } catch (ResioXcp x) {
            failed(wnd, name, x);
        }
    }

    /** Stores an empty cmap in the selected folder and opens it. */
    public void handleNewCmap(MenuItemChosenEvt e) {
        FolderBrowserWnd wnd = (FolderBrowserWnd) e.menuContainer;
        ViewNode folder = wnd.getSelectedFolder();
        String name = askName(wnd, "NewCmap");
        if (name == null || !wnd.load(folder))
            return;
        ObjectId sid = folder.getResourceInfo().getCachedServerId(), fid = folder.getResourceInfo().getResourceId();
        // A fresh ObjectId gives the new cmap its own identity before it is saved.
        ConceptMap cmap = new ConceptMap(new ObjectId());
        new GraphicalConceptMap(cmap);
        ResourceInfo ri = new ResourceInfo(name, "", "guest", "guest", CMAP_TYPE);
        // The info carries the target server and folder ids and is attached to the cmap before
        // saving.
        ri.setCachedIds(sid, fid);
        cmap.setResourceInfoRef(ri);
        try {
            // The returned info is kept because it holds the id the store assigned, which opening
            // the cmap below needs.
            ri = ResourceManagerMod.saveResource(sid, fid, ri, cmap, "guest", "guest");
        } catch (Exception x) {
            // A non-ResioXcp is wrapped with code 0, so only a ResioXcp coded 41 produces the
            // NameInUse message.
            failed(wnd, name, ResioXcp.convertToResio(x));
            return;
        }
        // Reloads before opening so the new cmap is listed; the thread started next opens it using
        // the saved info's resource id.
        wnd.reload(folder);
        new OpenResourceThread(_core, this, sid, fid, ri.getResourceId(), name, null).start();
    }

    /**
     * Shows a resource that is not a cmap: a text or a page in a window of its own, a URL's address
     * (its first line) and the other kinds through the desktop; where that fails, says so at once.
     */
    public void handleShowResource(ShowResourceInWnd_ResReaderEvt e) {
        ResourceInfo ri = e.resReader.getResourceInfo();
        // Returns before replying when the reader has no info or the resource is a cmap, so no
        // ResourceWndShownEvt comes from here in those cases.
        if (ri == null || "x-cmap".equals(ri.getResourceMIMETypeRef().getMajorType()))
            return;
        MIMEType type = ri.getResourceMIMETypeRef();
        ResourceWndShownEvt rep = new ResourceWndShownEvt(this);
        try {
            byte[] data = e.resReader.readResourceBytes();
            if (type.getMinorType().equals("x-url")) {
                Desktop.getDesktop().browse(new URI(new String(data, "UTF-8").trim().split("\\s+")[0]));
            } else if (type.getMajorType().equals("text")) {
                // A minor type ending in "html" (html, xhtml) is rendered as HTML, anything else
                // as plain text; the bytes are decoded as UTF-8 either way.
                JEditorPane pane = new JEditorPane(type.getMinorType().endsWith("html") ? "text/html" : "text/plain", new String(data, "UTF-8"));
                pane.setEditable(false);
                // resWnd is set only on this branch; after a URL or a desktop open, the reply
                // carries a null window.
                rep.resWnd = _core.createWnd(RES_WND, false);
                rep.resWnd.setTitle(ri.getResourceName());
                rep.resWnd.getContentPane().add(new JScrollPane(pane));
                rep.resWnd.setSize(600, 450);
                rep.resWnd.setVisible(true);
            } else {
                // The suffix comes from the type's file extension so the desktop can choose an
                // application; deleteOnExit removes the file only when the JVM exits, after the
                // other program has had it.
                File f = File.createTempFile("resource", MIMETypeFileInfoMapper.getFileExtension(type));
                f.deleteOnExit();
                Files.write(f.toPath(), data);
                Desktop.getDesktop().open(f);
            }
        } catch (Exception x) {
            // The dialog has no parent window, and the reply is still sent afterwards.
            CoreOptionPane.showMessageDialog(null, _i18n.getString("CannotOpen", new Object[] { ri.getResourceName(), x.getMessage() }),
                    ri.getResourceName(), JOptionPane.ERROR_MESSAGE);
        }
        // Every non-cmap request is answered, including one that failed, whose resWnd is then
        // null.
        e.reply(rep);
    }

    public String getName() {
        return _i18n.getString("Module_Name");
    }

    public String getVersion() {
        return "1.0";
    }

    public String getDescription() {
        return _i18n.getString("Module_Description");
    }

    public String getAuthorAddress() {
        return "";
    }

    public void registerDSTypes() {
    }

    public void registerPopupTypes() {
    }

    public void addDSInstances() {
    }

    public void getFromCore() {
    }

    /**
     * Never holds up termination.
     */
    public boolean okToTerminate() {
        return true;
    }

    public void preliminaryCleanup() {
    }

    public void finalCleanup() {
    }
}
