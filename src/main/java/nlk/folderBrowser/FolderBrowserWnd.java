/*
 * A Views window holding a tree whose invisible root has My Cmaps as child 0 and a PlaceNode for
 * each place after it. A folder's children are fetched lazily by load, which the will-expand
 * listener calls and which the ViewNode _loaded flag guards; reload clears that flag to fetch
 * again. A Swing timer re-syncs the place nodes with the server list every two seconds. Each
 * selection updates FolderBrowserMod's _lastSelectedIsLocal and posts a selected or deselected
 * event, and FolderBrowserMod calls getSelectedFolder, load, reload and showFolder.
 */
package nlk.folderBrowser;

import core.base.Core;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.util.CoreOptionPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resourceManager.ResourceManagerMod;
import nlk.util.OpenResourceThread;
import nlk.util.ServerList;

/**
 * The Views window: My Cmaps (the place of this program) and the places of the server list, whose
 * folders are fetched as they are expanded. Selecting tells the modules (ViewNodeSelectedEvt,
 * ViewNodeDeselectedEvt), a right click shows the FolderBrowserWndPopup, a double click opens a resource.
 */
public class FolderBrowserWnd extends CoreWnd {
    /**
     * Invariant relied on by refreshPlaces and showFolder: child 0 is _myCmaps and every later
     * child is a PlaceNode.
     */
    final ViewNode _root = new ViewNode("");
    final FolderNode _myCmaps;
    final FBTree _tree = new FBTree(_root);
    /**
     * A javax.swing.Timer fires on the event dispatch thread, so refreshPlaces edits the tree
     * model there; dispose stops it.
     */
    private final Timer _timer;

    /**
     * Needs FolderBrowserMod._mod to be set already; failing to get My Cmaps' root info throws and
     * no window is built.
     */
    public FolderBrowserWnd(Core core) throws ResioXcp {
        super(core);
        final FolderBrowserMod mod = FolderBrowserMod._mod;
        setTitle(mod._i18n.getString("Views"));
        _root.add(_myCmaps = new FolderNode(PrivServer.getPrivServer().getRootResourceInfo(), mod._i18n.getString("MyCmaps")));
        // Marked loaded so load never tries to fetch children for the invisible root.
        _root._loaded = true;
        ((DefaultTreeModel) _tree.getModel()).reload();
        getContentPane().add(new JScrollPane(_tree));
        setSize(400, 600);
        _tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            public void treeWillExpand(TreeExpansionEvent e) {
                // Children are fetched before the tree expands; no ExpandVetoException is thrown,
                // so expansion goes ahead even when load fails after showing its dialog.
                load((ViewNode) e.getPath().getLastPathComponent());
            }

            public void treeWillCollapse(TreeExpansionEvent e) {
            }
        });
        _tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                ViewNode node = (ViewNode) _tree.getLastSelectedPathComponent();
                // Local when nothing is selected, or when the node is neither a place nor under
                // one. A folder under My Cmaps gives true; a place node has no place ancestor, so
                // the instanceof test is what makes it false.
                mod._lastSelectedIsLocal = node == null || placeOf(node) == null && !(node instanceof PlaceNode);
                try {
                    if (node == null) {
                        ViewNodeDeselectedEvt d = new ViewNodeDeselectedEvt(mod);
                        d._folderBrowserWnd = FolderBrowserWnd.this;
                        _core.postModuleEvt(d);
                        return;
                    }
                    ViewNodeSelectedEvt s = new ViewNodeSelectedEvt(mod);
                    s._folderBrowserWnd = FolderBrowserWnd.this;
                    s._resourceInfo = node.getResourceInfo();
                    // placeOf checks only ancestors, so a selected place node supplies its own
                    // server info.
                    s._serverInfo = node instanceof PlaceNode ? ((PlaceNode) node).getServerInfo() : placeOf(node);
                    // Places and My Cmaps count as folders; only resource nodes do not.
                    s._isFolder = !(node instanceof ResourceNode);
                    s._isRootFolder = node == _myCmaps || node instanceof PlaceNode;
                    _core.postModuleEvt(s);
                } catch (Exception x) {
                    // each failed handler has printed its trace
                }
            }
        });
        _tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Checked on both press and release because platforms differ on which of them is
                // the popup trigger.
                popup(e);
            }

            public void mouseReleased(MouseEvent e) {
                popup(e);
            }

            public void mouseClicked(MouseEvent e) {
                TreePath path = _tree.getPathForLocation(e.getX(), e.getY());
                // Only a double click on a resource opens it; a double click on a folder is left
                // to the tree's own expand and collapse.
                if (e.getClickCount() == 2 && path != null && path.getLastPathComponent() instanceof ResourceNode) {
                    ResourceInfo ri = ((ResourceNode) path.getLastPathComponent()).getResourceInfo();
                    new OpenResourceThread(_core, mod, ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(),
                            ri.getResourceName(), null).start();
                }
            }
        });
        // Re-syncs the places every 2000 ms.
        _timer = new Timer(2000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshPlaces();
            }
        });
        // The first sync runs at once so places appear without waiting for the first tick.
        refreshPlaces();
        _timer.start();
    }

    public String getContainerType() {
        return "FolderBrowserWnd";
    }

    public void dispose() {
        // Stops the refreshes for this window before it is disposed.
        _timer.stop();
        super.dispose();
    }

    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger())
            return;
        TreePath path = _tree.getPathForLocation(e.getX(), e.getY());
        // A right click selects the node under the pointer unless it is already selected, so the
        // popup acts on that node; a click on empty space keeps the current selection.
        if (path != null && !_tree.isPathSelected(path))
            _tree.setSelectionPath(path);
        new CorePopup(_core, "FolderBrowserWndPopup", _tree, this).showPopup(e.getX(), e.getY());
    }

    /** Shows the places of the server list as they come, go and change. */
    void refreshPlaces() {
        Vector places = ServerList.getServerList().getPlacesList();
        DefaultTreeModel model = (DefaultTreeModel) _tree.getModel();
        // Walks backwards from the last child down to index 1, skipping My Cmaps at 0; going
        // backwards means a removal does not shift the indexes still to be visited.
        for (int i = _root.getChildCount() - 1; i > 0; i--) {
            PlaceNode n = (PlaceNode) _root.getChildAt(i);
            // The match relies on ServerInfo.equals. Each matched entry is removed from places, so
            // whatever remains after the loop is new.
            int at = places.indexOf(n.getServerInfo());
            if (at < 0) {
                model.removeNodeFromParent(n);
            } else {
                // Takes the list's instance so that changes such as a new server name reach the
                // node and its label.
                n.setServerInfo((ServerInfo) places.remove(at));
                n.setUserObject(n.getServerInfo().getServerName());
                model.nodeChanged(n);
            }
        }
        // New places are appended after the existing ones.
        for (int i = 0; i < places.size(); i++)
            model.insertNodeInto(new PlaceNode((ServerInfo) places.get(i)), _root, _root.getChildCount());
    }

    /** The server of the place that holds the node; null for My Cmaps. */
    static ServerInfo placeOf(ViewNode node) {
        // Looks only at ancestors, never the node itself: a resource inside a place yields that
        // place's server, while My Cmaps and its descendants yield null.
        for (Object n = node.getParent(); n != null; n = ((ViewNode) n).getParent())
            if (n instanceof PlaceNode)
                return ((PlaceNode) n).getServerInfo();
        return null;
    }

    /** Fetches the children of a folder or place the first time; false (after telling why) when the place does not answer. */
    boolean load(ViewNode node) {
        // Children are fetched only once; reload clears the flag to force another fetch.
        if (node._loaded)
            return true;
        try {
            // A place's info is fetched once, before its resource info is read on the next line.
            if (node instanceof PlaceNode && ((PlaceNode) node).getPlaceInfo() == null)
                ((PlaceNode) node).setPlaceInfo(ResourceManagerMod.getPlaceInfo(((PlaceNode) node).getServerInfo(), "guest", "guest"));
            ResourceInfo folder = node.getResourceInfo();
            Vector toc = ResourceManagerMod.getFolderTOC(folder.getCachedServerId(), folder.getResourceId(), "guest", "guest");
            // Clears the old children first so that a reload replaces them rather than adding
            // duplicates.
            node.removeAllChildren();
            for (int i = 0; i < toc.size(); i++) {
                ResourceInfo ri = (ResourceInfo) toc.get(i);
                // Entries of major type "x-nlk-project" become expandable FolderNodes; all others
                // become ResourceNodes.
                node.add("x-nlk-project".equals(ri.getResourceMIMETypeRef().getMajorType()) ? (ViewNode) new FolderNode(ri,
                        ri.getResourceName()) : new ResourceNode(ri));
            }
            // Set only after every child has been added, so a failure partway leaves the node
            // unloaded.
            node._loaded = true;
            ((DefaultTreeModel) _tree.getModel()).nodeStructureChanged(node);
            return true;
        } catch (ResioXcp e) {
            // Only a ResioXcp is caught here; _loaded stays false, so the next expansion tries
            // again.
            CoreOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /** Fetches the children of the node anew and shows them. */
    void reload(ViewNode node) {
        // Clearing the flag forces load to fetch; the node is expanded only when that fetch
        // succeeds.
        node._loaded = false;
        if (load(node))
            _tree.expandPath(new TreePath(node.getPath()));
    }

    /** The selected folder or place, the folder of the selected resource, or else My Cmaps. */
    ViewNode getSelectedFolder() {
        ViewNode node = (ViewNode) _tree.getLastSelectedPathComponent();
        // A selected resource stands for its parent folder.
        if (node instanceof ResourceNode)
            node = (ViewNode) node.getParent();
        return node == null ? _myCmaps : node;
    }

    /** Opens the folders down to the one of the place, and selects it. */
    void showFolder(ObjectId serverId, ObjectId folderId) throws ResioXcp {
        // Starts at My Cmaps and stays there when the server id matches no place in the tree.
        ViewNode node = _myCmaps;
        ServerInfo place = ResourceManagerMod.placeOf(serverId);
        // Starts at 1 to skip My Cmaps; if several places match, the last one found is used.
        for (int i = 1; place != null && i < _root.getChildCount(); i++)
            if (place.equals(((PlaceNode) _root.getChildAt(i)).getServerInfo()))
                node = (PlaceNode) _root.getChildAt(i);
        Vector path = ResourceManagerMod.getPathToResource(serverId, folderId, "guest", "guest");
        // The walk treats the last path entry as the root it starts from and goes down to entry 0.
        // For a path [F, A, root], i=1 finds A under the root and i=0 finds F under A. The walk
        // stops early when a load fails, leaving node at the deepest folder reached.
        for (int i = path.size() - 2; i >= 0 && load(node); i--) {
            ObjectId id = ((ResourceInfo) path.get(i)).getResourceId();
            // When no child matches, node stays put, and the next id is searched among the same
            // children.
            for (int j = 0; j < node.getChildCount(); j++)
                if (id.equals(((ViewNode) node.getChildAt(j)).getResourceInfo().getResourceId()))
                    node = (ViewNode) node.getChildAt(j);
        }
        // Fetches the final folder's children so that the expansion below shows them.
        load(node);
        _tree.setSelectionPath(new TreePath(node.getPath()));
        _tree.expandPath(new TreePath(node.getPath()));
    }
}
