/*
 * Paints one GraphicalConceptMap as a Swing panel and keeps the view state around it: named
 * selections, entities added as transient, the lasso or drag rectangle, the line of a connection
 * being drawn, the in-place text editor, the rollover entity and the links popup. CMapListeners
 * get the panel's mouse, key and drop events, and CMapUpdateListeners are told only of selections
 * made with the lasso or drag rectangle. Editing methods change the graphical map and its
 * ConceptMap together and return tables or vectors of what changed. Lasso, drag selection, new
 * connections and text editing each follow a start, update and stop order, and painting draws
 * whatever that state currently holds.
 */
package nlk.util;

import core.base.CoreWnd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.Entity;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.nodeTextHandlers.TextEditHandler;

/**
 * Shows one graphical map (map coordinates are the component's) and carries out the editing the
 * cmap editor asks of it: selections by name (a table name -> entities whose state changed is
 * returned by every select and unselect), moves, adding and removing entities with their
 * connections, resource groups and big-node children (removal tables: "normal_entities",
 * "transient_entities", "bignode_n_child"), text editing in place, new connections, control
 * points, merge, replace, copy and paste, rubber-band selection, rollover and the edit mode.
 */
public class CMapComponent extends JPanel implements ClipboardOwner {
    /**
     * The key that the null selection name is stored under in _selections, and also the key it is
     * reported under in the tables of changed entities.
     */
    private static final String DEFAULT_SELECTION = "__default.name__";
    /**
     * Marks the clipboard content as the copied entity Vector itself; pasting reads that Vector
     * and builds fresh copies from it.
     */
    private static final DataFlavor ENTITIES_FLAVOR = new DataFlavor(Vector.class, "cmap entities");

    /** A node and the big node it lay in. */
    public static class BigNodeNChild {
        public GraphicalEntity child;
        /**
         * The graphical entity of the big node that removeVectorOfEntities took the child out of.
         */
        public Object parent;

        BigNodeNChild(GraphicalEntity child, Object parent) {
            this.child = child;
            this.parent = parent;
        }
    }

    private final GraphicalConceptMap _gcmap;
    private final DrawingContext _ctx = new DrawingContext(new FontRenderContext(null, true, true));
    /**
     * Selection name to Vector of entities; a vector is only created the first time selection()
     * asks for its name.
     */
    private final Hashtable _selections = new Hashtable();
    /**
     * Entities added with bTransient set; removing one reports it under "transient_entities" and
     * drops it from here.
     */
    private final Vector _transients = new Vector();
    private final Vector _cmapListeners = new Vector(), _updateListeners = new Vector();
    private int _editMode;
    private Vector _editModeModuleList;
    private CMapEventAuthenticator _authenticator;
    /**
     * Non-null only between startLassoSelection and stopLassoSelection, and painted as a polygon
     * while it is set.
     */
    private Polygon _lasso;
    private Point _dragStart;
    private Rectangle _dragRect;
    /**
     * The line of a connection being drawn is painted only while both ends are set;
     * stopNewConnection clears both.
     */
    private Point _ncFrom, _ncTo;
    /**
     * Non-null exactly while a node's text is being edited in place.
     */
    private TextEditHandler _textEdit;
    private GraphicalEntity _rollover;
    private JPopupMenu _linksPopup;

    public CMapComponent(GraphicalConceptMap gcmap) {
        // No layout manager, so the text editor keeps the bounds that startTextEditNode gives it.
        super(null);
        _gcmap = gcmap;
        setBackground(Color.white);
        // Needed so the panel can take key focus, which CMapListeners get as key listeners.
        setFocusable(true);
    }

    public GraphicalConceptMap getGraphicalConceptMapRef() {
        return _gcmap;
    }

    public DrawingContext getDrawingContext() {
        return _ctx;
    }

    // ---- painting and view

    public Dimension getPreferredSize() {
        Rectangle r = _gcmap.getBounds(_ctx);
        // Adds a 20-point margin to the right and bottom edges of the map, measured from the
        // origin: map bounds (10,10,300,200) give a size of 330x230.
        return new Dimension(r.x + r.width + 20, r.y + r.height + 20);
    }

    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The map is painted first, so the selection marks, rollover, lasso and connection line
        // all lie on top of it.
        _gcmap.paint(g, _ctx);
        g.setStroke(new BasicStroke(2));
        g.setColor(new Color(40, 90, 220));
        for (Enumeration e = getSelectedGraphicalEntitys(); e.hasMoreElements();) {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            // A selection can still hold hidden entities or entities that are no longer drawn, and
            // these get no mark.
            if (!ge.isVisible() || !_gcmap.getDrawOrderListOfGEs(_ctx, false).contains(ge))
                continue;
            Rectangle r = ge.getBounds(_ctx);
            if (ge instanceof GraphicalConnection)
                for (Enumeration p = ((GraphicalConnection) ge).getControlPointRefs().elements(); p.hasMoreElements();) {
                    Point pt = (Point) p.nextElement();
                    // Each control point of a selected connection gets a 7x7 square centred on it,
                    // covering pt-3 to pt+3.
                    g.fillRect(pt.x - 3, pt.y - 3, 7, 7);
                }
            else
                g.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
            if (ge instanceof GraphicalNode)
                g.fill(connectionHandle((GraphicalNode) ge));
        }
        // Removing an entity does not clear _rollover, so the id is looked up again to avoid
        // outlining something that has left the map.
        if (_rollover != null && _gcmap.getGraphicalEntityRef(_rollover.getId()) != null) {
            g.setColor(new Color(255, 160, 0));
            Rectangle r = _rollover.getBounds(_ctx);
            g.drawRect(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
        }
        g.setStroke(new BasicStroke(1));
        g.setColor(Color.gray);
        if (_lasso != null)
            g.drawPolygon(_lasso);
        if (_dragRect != null)
            g.draw(_dragRect);
        if (_ncFrom != null && _ncTo != null)
            g.drawLine(_ncFrom.x, _ncFrom.y, _ncTo.x, _ncTo.y);
    }

    /** The handle above a selected node that a new connection is dragged from. */
    Polygon connectionHandle(GraphicalNode gn) {
        Rectangle r = gn.getBounds(_ctx);
        int cx = (int) r.getCenterX();
        // A triangle whose base sits 3 points above the node's top edge and whose tip is 8 points
        // higher still. For bounds x=100, width=40, y=50 the centre is 120 and the points are
        // (114,47), (126,47) and (120,39).
        return new Polygon(new int[] { cx - 6, cx + 6, cx }, new int[] { r.y - 3, r.y - 3, r.y - 11 }, 3);
    }

    /** The selected node whose connection handle is at the point, or null. */
    public GraphicalNode getConnectionHandleAt(int x, int y) {
        for (Enumeration e = getSelectedGraphicalEntitys(); e.hasMoreElements();) {
            Object o = e.nextElement();
            // The hit test uses the triangle's bounding box, so the corners beside the tip also
            // count; the first selected node in selection order wins.
            if (o instanceof GraphicalNode && connectionHandle((GraphicalNode) o).getBounds().contains(x, y))
                return (GraphicalNode) o;
        }
        return null;
    }

    public void redrawAll() {
        revalidate();
        repaint();
    }

    public void redrawEntity(GraphicalEntity ge) {
        revalidate();
        repaint();
    }

    public JScrollPane getContainingScrollPane() {
        return (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
    }

    public CoreWnd getContainingCoreWnd() {
        return (CoreWnd) SwingUtilities.getAncestorOfClass(CoreWnd.class, this);
    }

    /** Scrolls so that the point is in the middle of the visible area. */
    public void centerInViewableArea(int x, int y) {
        Rectangle v = getVisibleRect();
        // Asks for a visible-sized rectangle centred on the point: with a 400x300 view and point
        // (500,400) that is (300,250,400,300). Close to the map's edges, the scroll pane can fall
        // short of centring it.
        scrollRectToVisible(new Rectangle(x - v.width / 2, y - v.height / 2, v.width, v.height));
    }

    public Point MapToComponent(Point p) {
        // Map and component coordinates coincide, so both conversions return a new Point with the
        // same values, which the caller may change freely.
        return new Point(p);
    }

    public Point ComponentToMap(Point p) {
        return new Point(p);
    }

    public void setRolloverFocus(GraphicalEntity ge) {
        _rollover = ge;
        repaint();
    }

    // ---- listeners and edit mode

    public void addCMapListener(CMapListener l) {
        _cmapListeners.add(l);
        addMouseListener(l);
        addMouseMotionListener(l);
        addKeyListener(l);
        // Each call installs a new DropTarget, and that replaces the old one, so only the
        // CMapListener added last gets drops.
        setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, l));
    }

    public void addCMapUpdateListener(CMapUpdateListener l) {
        _updateListeners.add(l);
    }

    private void fireSelectionChanged(Hashtable table) {
        // Only selectEnclosed fires this; the other select and unselect methods return their table
        // to the caller instead.
        for (Enumeration e = _updateListeners.elements(); e.hasMoreElements();)
            ((CMapUpdateListener) e.nextElement()).selectionChanged(this, table);
    }

    public int getEditMode() {
        return _editMode;
    }

    public void setEditMode(int mode) {
        _editMode = mode;
    }

    public Vector getEditModeModuleList() {
        return _editModeModuleList;
    }

    public void setEditModeModuleList(Vector list) {
        _editModeModuleList = list;
    }

    public CMapEventAuthenticator getEditModeCMapEventAuthenticator() {
        return _authenticator;
    }

    public void setEditModeCMapEventAuthenticator(CMapEventAuthenticator auth) {
        _authenticator = auth;
    }

    // ---- selection

    private Vector selection(String name) {
        // Returns the live vector, so any caller that changes the selection while walking it must
        // copy it first.
        String key = name == null ? DEFAULT_SELECTION : name;
        Vector v = (Vector) _selections.get(key);
        if (v == null)
            _selections.put(key, v = new Vector());
        return v;
    }

    /** A fresh enumeration of the entities of the selection (null: the default one). */
    public Enumeration getSelectedGraphicalEntitys(String name) {
        // A clone, so the selection can change while the enumeration is walked.
        return ((Vector) selection(name).clone()).elements();
    }

    public Enumeration getSelectedGraphicalEntitys() {
        return getSelectedGraphicalEntitys(null);
    }

    private Hashtable changeSelection(Vector ges, String name, boolean select) {
        Vector sel = selection(name), changed = new Vector();
        for (Enumeration e = ges.elements(); e.hasMoreElements();) {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            // Skips nulls, entities repeated in the input and entities already in the wanted
            // state. Selecting also needs the entity's id to be in the map, while unselecting does
            // not, so entities that have left the map can still be unselected. Selecting [A, A, B]
            // with B already selected changes only [A].
            if (ge != null && !changed.contains(ge) && sel.contains(ge) != select
                    && (!select || _gcmap.getGraphicalEntityRef(ge.getId()) != null)) {
                if (select)
                    sel.add(ge);
                else
                    sel.remove(ge);
                changed.add(ge);
            }
        }
        Hashtable table = new Hashtable();
        // The table stays empty when nothing changed, so callers can test isEmpty; otherwise it
        // holds one entry under the selection's name.
        if (!changed.isEmpty())
            table.put(name == null ? DEFAULT_SELECTION : name, changed);
        repaint();
        return table;
    }

    public Hashtable selectGraphicalEntity(GraphicalEntity ge, String name) {
        Vector v = new Vector();
        v.add(ge);
        return changeSelection(v, name, true);
    }

    public Hashtable selectVectorOfEntities(Vector ges, String name) {
        return changeSelection(ges, name, true);
    }

    public Hashtable selectVectorOfEntities(Vector ges) {
        return changeSelection(ges, null, true);
    }

    /**
     * Filters with isInstance, so GraphicalEntity.class takes every entity the map enumerates,
     * whatever its subclass.
     */
    private Hashtable selectAll(Class kind, String name) {
        Vector v = new Vector();
        for (Enumeration e = _gcmap.getGraphicalEntityRefs(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (kind.isInstance(o))
                v.add(o);
        }
        return changeSelection(v, name, true);
    }

    public Hashtable selectAllConcepts(String name) {
        return selectAll(GraphicalConcept.class, name);
    }

    public Hashtable selectAllLinkingPhrases(String name) {
        return selectAll(GraphicalLinkingPhrase.class, name);
    }

    public Hashtable selectAllConnections(String name) {
        return selectAll(GraphicalConnection.class, name);
    }

    public Hashtable selectAllGraphicalEntities(String name) {
        return selectAll(GraphicalEntity.class, name);
    }

    public Hashtable unSelectAllGraphicalEntitys(String name) {
        // A clone, because changeSelection removes entities from this very vector while walking
        // its input.
        return changeSelection((Vector) selection(name).clone(), name, false);
    }

    public Hashtable unSelectAllGraphicalEntitys() {
        return unSelectAllGraphicalEntitys(null);
    }

    /**
     * Acts only on the default selection; named selections are only changed through
     * unSelectAllGraphicalEntitys(name).
     */
    public Hashtable unSelectVectorOfEntities(Vector ges) {
        return changeSelection(ges, null, false);
    }

    public Hashtable unSelectGraphicalEntity(GraphicalEntity ge) {
        Vector v = new Vector();
        v.add(ge);
        return changeSelection(v, null, false);
    }

    // ---- lasso and rubber band: the enclosed entities become the selection; the listeners are told

    public void startLassoSelection(int x, int y) {
        // The polygon starts at the press point, and each update appends the pointer's point to
        // it.
        _lasso = new Polygon();
        _lasso.addPoint(x, y);
    }

    public void updateLassoSelection(int x, int y) {
        if (_lasso != null)
            _lasso.addPoint(x, y);
        repaint();
    }

    public void stopLassoSelection() {
        if (_lasso != null)
            selectEnclosed(_lasso);
        _lasso = null;
        repaint();
    }

    public void startDragSelection(int x, int y) {
        _dragStart = new Point(x, y);
        _dragRect = new Rectangle(x, y, 0, 0);
    }

    public void updateDragSelection(int x, int y) {
        if (_dragStart != null) {
            // Rebuilt from the start point each time, so dragging up or left works too: a start of
            // (100,100) and a pointer at (40,70) give (40,70,60,30).
            _dragRect = new Rectangle(_dragStart);
            _dragRect.add(x, y);
        }
        repaint();
    }

    public void stopDragSelection(int x, int y) {
        // The final pointer point is taken in before selecting, so a release without a last drag
        // event still counts.
        updateDragSelection(x, y);
        if (_dragRect != null)
            selectEnclosed(_dragRect);
        _dragStart = null;
        _dragRect = null;
        repaint();
    }

    private void selectEnclosed(java.awt.Shape area) {
        Vector in = new Vector();
        for (Enumeration e = _gcmap.getDrawOrderListOfGEs(_ctx, false).elements(); e.hasMoreElements();) {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            // An entity counts only when it is visible, is not a resource group and its whole
            // bounds lie inside the area; touching the area is not enough.
            if (ge.isVisible() && !(ge instanceof GraphicalResourceGroup) && area.contains(ge.getBounds(_ctx)))
                in.add(ge);
        }
        // The result replaces the default selection: entities outside the area are unselected
        // first, and then the enclosed ones are selected.
        Vector out = new Vector(selection(null));
        out.removeAll(in);
        Hashtable table = changeSelection(out, null, false);
        Hashtable added = changeSelection(in, null, true);
        if (!added.isEmpty()) {
            Vector all = (Vector) table.get(DEFAULT_SELECTION);
            if (all == null)
                table.put(DEFAULT_SELECTION, all = new Vector());
            // Both changes are merged under DEFAULT_SELECTION, so listeners get one table holding
            // the entities that left the selection and those that joined it.
            all.addAll((Vector) added.get(DEFAULT_SELECTION));
        }
        if (!table.isEmpty())
            fireSelectionChanged(table);
    }

    // ---- moves

    private static Hashtable moveTable(Vector moved, Vector orig, Vector now) {
        Hashtable t = new Hashtable();
        // Three parallel vectors: the i-th moved node, then its centre before the move and its
        // centre after it.
        t.put("moved_entities", moved);
        t.put("orig_pos_info", orig);
        t.put("new_pos_info", now);
        return t;
    }

    /** Moves a node's centre (and what an expanded big node holds with it) by the offset. */
    private void moveNodeBy(GraphicalNode gn, int dx, int dy) {
        // The bounds are read before the children move, and setX and setY take the centre, as in
        // newNode. A centre of (120,70) moved by (10,-5) becomes (130,65).
        Rectangle r = gn.getBounds(_ctx);
        for (Enumeration e = gn.getNodeRef().getNodeWithinBigNodeRefs(); e.hasMoreElements();)
            try {
                // Children that have no view in this map are skipped, and the rest are moved
                // recursively, grandchildren included.
                moveNodeBy((GraphicalNode) ((Node) e.nextElement()).getGraphicalRepRef(_gcmap.getId()), dx, dy);
            } catch (ItemNotFoundXcp xcp) {
                // not in this map
            }
        gn.setX((int) r.getCenterX() + dx);
        gn.setY((int) r.getCenterY() + dy);
    }

    private ExtPoint location(GraphicalEntity ge) {
        Rectangle r = ge.getBounds(_ctx);
        return new ExtPoint((int) r.getCenterX(), (int) r.getCenterY());
    }

    public Hashtable moveSelectedGraphicalEntitysBy(int dx, int dy) {
        Vector moved = new Vector(), orig = new Vector(), now = new Vector();
        for (Enumeration e = getSelectedGraphicalEntitys(); e.hasMoreElements();) {
            Object o = e.nextElement();
            // A node inside a selected big node is skipped because moving the big node already
            // carries it, and it would otherwise move twice. Selected connections and resource
            // groups are not moved.
            if (o instanceof GraphicalNode && !selectedAncestor((GraphicalNode) o)) {
                GraphicalNode gn = (GraphicalNode) o;
                orig.add(location(gn));
                moveNodeBy(gn, dx, dy);
                moved.add(gn);
                now.add(location(gn));
            }
        }
        redrawAll();
        return moveTable(moved, orig, now);
    }

    private boolean selectedAncestor(GraphicalNode gn) {
        Vector sel = selection(null);
        // Walks every enclosing big node up to the outermost and checks each against the default
        // selection.
        for (Node p = gn.getNodeRef().getParentBigNodeRef(); p != null; p = p.getParentBigNodeRef())
            try {
                if (sel.contains(p.getGraphicalRepRef(_gcmap.getId())))
                    return true;
            } catch (ItemNotFoundXcp xcp) {
                // not in this map
            }
        return false;
    }

    /** Moves each node's centre to its point. */
    public Hashtable moveGraphicalEntitiesTo(Vector ges, Vector extPoints) {
        Vector moved = new Vector(), orig = new Vector(), now = new Vector();
        // Entities and points are paired by index, and whatever the longer vector has beyond the
        // shorter one is ignored. Non-node entries use up their point without moving. A centre of
        // (50,50) with target (80,20) moves by (30,-30).
        for (int i = 0; i < ges.size() && i < extPoints.size(); i++)
            if (ges.get(i) instanceof GraphicalNode) {
                GraphicalNode gn = (GraphicalNode) ges.get(i);
                ExtPoint from = location(gn), to = (ExtPoint) extPoints.get(i);
                orig.add(from);
                moveNodeBy(gn, to.x - from.x, to.y - from.y);
                moved.add(gn);
                now.add(location(gn));
            }
        redrawAll();
        return moveTable(moved, orig, now);
    }

    // ---- control points: a node's point is its centre; an index that is not there gives x -9999

    public Point moveGraphicalEntityCtrlPtTo(GraphicalEntity ge, int ctrlPt, int x, int y) {
        if (ge instanceof GraphicalConnection)
            return moveGraphicalConnectionCtrlPtTo((GraphicalConnection) ge, ctrlPt, x, y);
        if (!(ge instanceof GraphicalNode))
            return new Point(-9999, -9999);
        // For a node the index is ignored and its centre is the point: the old centre is returned
        // and the node (with any nodes within it) moves.
        Point old = location(ge);
        moveNodeBy((GraphicalNode) ge, x - old.x, y - old.y);
        repaint();
        return old;
    }

    public Point moveGraphicalConnectionCtrlPtTo(GraphicalConnection gc, int ctrlPt, int x, int y) {
        Vector pts = gc.getControlPointRefs();
        if (ctrlPt < 0 || ctrlPt >= pts.size())
            return new Point(-9999, -9999);
        Point p = (Point) pts.get(ctrlPt), old = new Point(p);
        // The Point held in the connection is changed in place, and a copy of its old place is
        // returned.
        p.setLocation(x, y);
        redrawAll();
        return old;
    }

    public void addGraphicalConnectionCtrlPtTo(GraphicalConnection gc, int ctrlPt, int x, int y) {
        Vector pts = gc.getControlPointRefs();
        // The index is clamped to 0..size: with 3 points, index 7 appends at 3 and index -2
        // inserts at 0.
        pts.add(Math.max(0, Math.min(ctrlPt, pts.size())), new ExtPoint(x, y));
        redrawAll();
    }

    public Point removeGraphicalConnectionCtrlPtFrom(GraphicalConnection gc, int ctrlPt) {
        Vector pts = gc.getControlPointRefs();
        if (ctrlPt < 0 || ctrlPt >= pts.size())
            return new Point(-9999, -9999);
        // A copy of the removed point is returned.
        Point old = new Point((Point) pts.remove(ctrlPt));
        redrawAll();
        return old;
    }

    // ---- adding and removing

    public GraphicalEntity getGraphicalEntity(nlk.base.ObjectId id) {
        return _gcmap.getGraphicalEntityRef(id);
    }

    /**
     * Puts the entities (nodes, then connections, then resource groups) into the map; nodes go into
     * addTo when it is a node. Returns those that were not in the map already.
     */
    public Vector addVectorOfGraphicalEntities(Vector ges, GraphicalEntity addTo, boolean bTransient, boolean b4)
            throws InvalidParameterXcp {
        if (ges == null)
            throw new InvalidParameterXcp("no entities");
        Vector added = new Vector();
        ConceptMap cmap = _gcmap.getConceptMapRef();
        // Three passes add nodes first, then connections, then resource groups, so the nodes these
        // refer to are in the map before them.
        for (int pass = 0; pass < 3; pass++)
            for (Enumeration e = ges.elements(); e.hasMoreElements();) {
                GraphicalEntity ge = (GraphicalEntity) e.nextElement();
                // Entities of another kind than the pass wants are left for their own pass.
                // Entities whose id is already in the map are skipped entirely and are not in the
                // returned vector.
                if (!(pass == 0 ? ge instanceof GraphicalNode : pass == 1 ? ge instanceof GraphicalConnection
                        : ge instanceof GraphicalResourceGroup) || _gcmap.getGraphicalEntityRef(ge.getId()) != null)
                    continue;
                Entity en = ge.getEntityRef();
                en.addGraphicalRepRef(_gcmap, ge);
                // The entity is removed from the ConceptMap before it is added back under its own
                // kind, so one that is already listed does not end up listed twice.
                cmap.removeEntityRef(en);
                if (ge instanceof GraphicalNode) {
                    Node node = (Node) en;
                    node.setConceptMapRef(cmap);
                    if (node instanceof Concept)
                        cmap.addConceptRef((Concept) node);
                    else
                        cmap.addLinkingPhraseRef((LinkingPhrase) node);
                    // Nodes go inside addTo when it is a node, but addTo is never put inside
                    // itself.
                    if (addTo instanceof GraphicalNode && addTo != ge)
                        ((GraphicalNode) addTo).getNodeRef().addNodeToBigNode(node);
                } else if (ge instanceof GraphicalConnection) {
                    Connection c = (Connection) en;
                    // The connection is taken off both end nodes and then added once as outgoing
                    // of the first and incoming of the second, so repeating an add does not double
                    // it.
                    c.getFirstNodeRef().removeConnectionRef(c);
                    c.getSecondNodeRef().removeConnectionRef(c);
                    c.getFirstNodeRef().addOutgoingConnectionRef(c);
                    c.getSecondNodeRef().addIncomingConnectionRef(c);
                    cmap.addConnectionRef(c);
                } else {
                    Node node = ((GraphicalResourceGroup) ge).getGraphicalNodeRef().getNodeRef();
                    boolean there = false;
                    // Compares by identity, so a resource group the node already holds is not
                    // added again.
                    for (Enumeration g = node.getResourceGroupRefs(); g.hasMoreElements();)
                        there |= g.nextElement() == en;
                    if (!there)
                        node.addResourceGroupRef((ResourceGroup) en);
                }
                added.add(ge);
                if (bTransient)
                    _transients.add(ge);
            }
        redrawAll();
        return added;
    }

    /** Adds to the list the entity and all that goes with it: connections, resource groups, nodes within. */
    private void closure(GraphicalEntity ge, Vector all) {
        // Stops at null, at entities already collected and at entities not in this map; the
        // collected check also ends the recursion when connections form cycles.
        if (ge == null || all.contains(ge) || _gcmap.getGraphicalEntityRef(ge.getId()) == null)
            return;
        all.add(ge);
        // Connections and resource groups pull in nothing more, so removing a node takes its
        // connections but leaves the nodes at their other ends.
        if (!(ge instanceof GraphicalNode))
            return;
        Node node = ((GraphicalNode) ge).getNodeRef();
        Vector deps = new Vector();
        for (Enumeration e = node.getIncomingConnectionRefs(); e.hasMoreElements();)
            deps.add(e.nextElement());
        for (Enumeration e = node.getOutgoingConnectionRefs(); e.hasMoreElements();)
            deps.add(e.nextElement());
        for (Enumeration e = node.getResourceGroupRefs(); e.hasMoreElements();)
            deps.add(e.nextElement());
        for (Enumeration e = node.getNodeWithinBigNodeRefs(); e.hasMoreElements();)
            deps.add(e.nextElement());
        for (Enumeration e = deps.elements(); e.hasMoreElements();)
            try {
                closure(((Entity) e.nextElement()).getGraphicalRepRef(_gcmap.getId()), all);
            } catch (ItemNotFoundXcp xcp) {
                // not in this map
            }
    }

    /**
     * Takes the entities out of the map with all that goes with them (an entity keeps its view, so
     * that adding a big node again brings the nodes within it); returns the removal table.
     */
    public Hashtable removeVectorOfEntities(Vector ges) {
        Vector all = new Vector(), normal = new Vector(), trans = new Vector(), nested = new Vector();
        for (Enumeration e = ges.elements(); e.hasMoreElements();)
            closure((GraphicalEntity) e.nextElement(), all);
        // An editor on a node being removed is closed first, with its text still going into the
        // label, so no editor is left on the panel for a node that is gone.
        if (_textEdit != null && all.contains(_textEdit.getGraphicalNode()))
            stopTextEditNode();
        ConceptMap cmap = _gcmap.getConceptMapRef();
        for (Enumeration e = all.elements(); e.hasMoreElements();) {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            Entity en = ge.getEntityRef();
            if (ge instanceof GraphicalNode) {
                Node parent = ((Node) en).getParentBigNodeRef();
                if (parent != null)
                    try {
                        GraphicalEntity gp = parent.getGraphicalRepRef(_gcmap.getId());
                        // A child whose big node stays in the map is taken out of that big node
                        // and recorded; when the big node leaves too, the link is left in place
                        // because both go together.
                        if (!all.contains(gp)) {
                            nested.add(new BigNodeNChild(ge, gp));
                            parent.removeNodeFromBigNode(en.getId());
                        }
                    } catch (ItemNotFoundXcp xcp) {
                        // not in this map
                    }
            } else if (ge instanceof GraphicalConnection) {
                ((Connection) en).getFirstNodeRef().removeConnectionRef((Connection) en);
                ((Connection) en).getSecondNodeRef().removeConnectionRef((Connection) en);
            }
            // Each entity leaves the graphical map, the ConceptMap and every named selection, not
            // only the default one.
            _gcmap.removeGraphicalEntityRef(ge);
            cmap.removeEntityRef(en);
            for (Enumeration s = _selections.elements(); s.hasMoreElements();)
                ((Vector) s.nextElement()).remove(ge);
            (_transients.remove(ge) ? trans : normal).add(ge);
        }
        // All three keys are always present, each possibly empty.
        Hashtable t = new Hashtable();
        t.put("normal_entities", normal);
        t.put("transient_entities", trans);
        t.put("bignode_n_child", nested);
        redrawAll();
        return t;
    }

    public Hashtable removeGraphicalEntity(GraphicalEntity ge) {
        Vector v = new Vector();
        v.add(ge);
        return removeVectorOfEntities(v);
    }

    public Hashtable removeSelectedEntities() {
        // A copy, because removal takes entities out of the selection vector itself.
        return removeVectorOfEntities(new Vector(selection(null)));
    }

    /** Takes a resource group off the map, leaving its node. */
    public void orphanResourceGroup(GraphicalResourceGroup g) {
        // Only the graphical entity leaves the map; the resource group stays in the ConceptMap and
        // on its node.
        _gcmap.removeGraphicalEntityRef(g);
        for (Enumeration s = _selections.elements(); s.hasMoreElements();)
            ((Vector) s.nextElement()).remove(g);
        redrawAll();
    }

    /** nw takes old's place and connections; old leaves the map. Returns the removal table. */
    public Hashtable replaceNode(GraphicalNode old, GraphicalNode nw) {
        Vector v = new Vector();
        v.add(nw);
        try {
            // nw is added first (if it is not in the map already) and then moved so that its
            // centre matches old's.
            addVectorOfGraphicalEntities(v, null, false, true);
        } catch (InvalidParameterXcp xcp) {
            // v is not null
        }
        Point at = location(old), now = location(nw);
        moveNodeBy(nw, at.x - now.x, at.y - now.y);
        Node o = old.getNodeRef(), n = nw.getNodeRef();
        // The connections are gathered into a separate vector before any is changed, so the node's
        // own lists are not walked while replaceNodeRef works on them.
        Vector conns = new Vector();
        for (Enumeration e = o.getIncomingConnectionRefs(); e.hasMoreElements();)
            conns.add(e.nextElement());
        for (Enumeration e = o.getOutgoingConnectionRefs(); e.hasMoreElements();)
            conns.add(e.nextElement());
        for (Enumeration e = conns.elements(); e.hasMoreElements();) {
            Connection c = (Connection) e.nextElement();
            try {
                GraphicalConnection gc = (GraphicalConnection) c.getGraphicalRepRef(_gcmap.getId());
                c.replaceNodeRef(o, n);
                // Only the ends that pointed at old are switched, so both ends change for a
                // connection from old to itself.
                if (gc.getFirstGraphicalNodeRef() == old)
                    gc.setFirstGraphicalNodeRef(nw);
                if (gc.getSecondGraphicalNodeRef() == old)
                    gc.setSecondGraphicalNodeRef(nw);
            } catch (ItemNotFoundXcp xcp) {
                // not in this map
            }
        }
        // old is removed last, together with whatever closure still finds attached to it.
        return removeGraphicalEntity(old);
    }

    public Hashtable replaceConnection(GraphicalConnection old, GraphicalConnection nw) {
        Vector v = new Vector();
        v.add(nw);
        try {
            addVectorOfGraphicalEntities(v, null, false, true);
        } catch (InvalidParameterXcp xcp) {
            // v is not null
        }
        return removeGraphicalEntity(old);
    }

    /** A new concept (else linking phrase) with the label, centred on p. */
    static GraphicalNode newNode(boolean concept, String label, Point p) {
        GraphicalNode gn = concept ? (GraphicalNode) new GraphicalConcept(new Concept())
            : new GraphicalLinkingPhrase(new LinkingPhrase());
        gn.getNodeRef().setLabel(label);
        gn.setX(p.x);
        gn.setY(p.y);
        return gn;
    }

    /** A new connection between two nodes of this map, looking like model (if not null). */
    public GraphicalConnection newConnection(GraphicalNode from, GraphicalNode to, GraphicalConnection model) {
        // The connection is made but not put into the map; callers pass it to
        // addVectorOfGraphicalEntities. Only the style sheet is taken from model, not its control
        // points.
        GraphicalConnection gc = new GraphicalConnection(new Connection(from.getNodeRef(), to.getNodeRef(),
                _gcmap.getConceptMapRef()));
        gc.setFirstGraphicalNodeRef(from);
        gc.setSecondGraphicalNodeRef(to);
        if (model != null)
            gc.setStyleSheet(model.getStyleSheet());
        return gc;
    }

    /**
     * Merges the nodes into target: their connections are remade on target, the nodes within them
     * move into target, then they leave the map. The table holds the removal keys and
     * "added_normal_entities_key", "added_transient_entities_key", "bignode_n_kids".
     */
    public Hashtable mergeNodes(GraphicalNode target, Vector nodes) {
        Vector added = new Vector(), gone = new Vector();
        Hashtable kids = new Hashtable();
        for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            // Non-node entries and the target itself are ignored, so merging a node into itself
            // changes nothing.
            if (o instanceof GraphicalNode && o != target)
                gone.add(o);
        }
        for (Enumeration e = gone.elements(); e.hasMoreElements();) {
            GraphicalNode gn = (GraphicalNode) e.nextElement();
            Vector all = new Vector();
            closure(gn, all);
            for (Enumeration c = all.elements(); c.hasMoreElements();) {
                Object o = c.nextElement();
                if (!(o instanceof GraphicalConnection))
                    continue;
                GraphicalConnection gc = (GraphicalConnection) o;
                GraphicalNode a = gc.getFirstGraphicalNodeRef(), b = gc.getSecondGraphicalNodeRef();
                // Ends that are merged nodes become target, and a connection that would join
                // target to itself is dropped. Merging B into T turns A to B into A to T, and
                // drops T to B.
                a = gone.contains(a) ? target : a;
                b = gone.contains(b) ? target : b;
                if (a != b)
                    added.add(newConnection(a, b, gc));
            }
            Vector moved = new Vector();
            for (Enumeration c = gn.getNodeRef().getNodeWithinBigNodeRefs(); c.hasMoreElements();)
                try {
                    moved.add(((Node) c.nextElement()).getGraphicalRepRef(_gcmap.getId()));
                } catch (ItemNotFoundXcp xcp) {
                    // not in this map
                }
            // The nodes within a merged big node move into target, and kids records each merged
            // node with the nodes it gave up.
            for (Enumeration c = moved.elements(); c.hasMoreElements();)
                target.getNodeRef().addNodeToBigNode(((GraphicalNode) c.nextElement()).getNodeRef());
            if (!moved.isEmpty())
                kids.put(gn, moved);
        }
        try {
            // The remade connections are added before the merged nodes and their old connections
            // are removed.
            addVectorOfGraphicalEntities(added, null, false, true);
        } catch (InvalidParameterXcp xcp) {
            // added is not null
        }
        Hashtable t = removeVectorOfEntities(gone);
        t.put("added_normal_entities_key", added);
        // Always empty, because the merge adds nothing as transient.
        t.put("added_transient_entities_key", new Vector());
        t.put("bignode_n_kids", kids);
        return t;
    }

    public void reverseConnectionDirection(GraphicalConnection gc) throws Exception {
        // The entity is reversed, then the graphical ends and their connection point positions are
        // swapped, and the control points are put in reverse order so the line keeps its path.
        gc.getConnectionRef().reverse();
        GraphicalNode a = gc.getFirstGraphicalNodeRef();
        gc.setFirstGraphicalNodeRef(gc.getSecondGraphicalNodeRef());
        gc.setSecondGraphicalNodeRef(a);
        int pos = gc.getFirstNodeConnectionPointPos();
        gc.setFirstNodeConnectionPointPos(gc.getSecondNodeConnectionPointPos());
        gc.setSecondNodeConnectionPointPos(pos);
        java.util.Collections.reverse(gc.getControlPointRefs());
        repaint();
    }

    /** Reverses every connection of the node (a linking phrase's whole proposition). */
    public void reverseConnectionDirection(GraphicalNode gn) throws Exception {
        Vector all = new Vector();
        // closure also reaches the nodes within a big node, so their connections are reversed as
        // well.
        closure(gn, all);
        for (Enumeration e = all.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o instanceof GraphicalConnection)
                reverseConnectionDirection((GraphicalConnection) o);
        }
    }

    // ---- new connection line

    public void startNewConnection(GraphicalEntity from, Point mapPt, int end) {
        // From a node the line starts at the node's connection point 0; otherwise both ends start
        // at the map point.
        _ncFrom = from instanceof GraphicalNode ? ((GraphicalNode) from).getConnectionPoint(_ctx, 0) : mapPt;
        _ncTo = mapPt;
        repaint();
    }

    public void startNewConnection(Point from, Point to, int end) {
        _ncFrom = from;
        _ncTo = to;
        repaint();
    }

    public void updateNewConnection(Point mapPt) {
        _ncTo = mapPt;
        repaint();
    }

    public void stopNewConnection() {
        // Clearing both ends stops the line from being painted.
        _ncFrom = null;
        _ncTo = null;
        repaint();
    }

    // ---- text editing in place

    public void startTextEditNode(GraphicalNode gn, KeyEvent kevt) {
        // Any edit already running is ended first, and its text goes into its node.
        stopTextEditNode();
        _textEdit = new TextEditHandler(gn);
        // A printable key starts the text over with that character, so typing on a node begins
        // editing; otherwise the whole label is selected.
        if (kevt != null && kevt.getKeyChar() != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(kevt.getKeyChar()))
            _textEdit.setText(String.valueOf(kevt.getKeyChar()));
        else
            _textEdit.selectAll();
        // CMapListeners also get the editor's key events.
        for (Enumeration e = _cmapListeners.elements(); e.hasMoreElements();)
            _textEdit.addKeyListener((CMapListener) e.nextElement());
        Rectangle r = gn.getBounds(_ctx);
        // The editor is at least 80x20 even over a smaller node.
        _textEdit.setBounds(r.x, r.y, Math.max(r.width, 80), Math.max(r.height, 20));
        add(_textEdit);
        _textEdit.requestFocusInWindow();
        repaint();
    }

    /** Ends the edit, putting the text into the node; returns the node, or null if none was edited. */
    public GraphicalNode stopTextEditNode() {
        if (_textEdit == null)
            return null;
        TextEditHandler t = _textEdit;
        // Cleared before the label is set and the editor is removed, so isInTextEditMode is
        // already false during those steps.
        _textEdit = null;
        GraphicalNode gn = t.getGraphicalNode();
        gn.getNodeRef().setLabel(t.getText());
        remove(t);
        // Focus returns to the panel, where CMapListeners receive keys.
        requestFocusInWindow();
        redrawAll();
        return gn;
    }

    public boolean isInTextEditMode() {
        return _textEdit != null;
    }

    public TextEditHandler getTextEditHandler() {
        return _textEdit;
    }

    // ---- clipboard

    public void copySelectedNodes() {
        copy(new Vector(selection(null)));
    }

    public void copyGraphicalEntity(GraphicalEntity ge) {
        Vector v = new Vector();
        v.add(ge);
        copy(v);
    }

    /** Puts the entities (for pasting into a map) and their labels (as text) on the system clipboard. */
    private void copy(final Vector ges) {
        final StringBuffer text = new StringBuffer();
        // Only node labels go into the text, one per line; connections and resource groups add no
        // text.
        for (Enumeration e = ges.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o instanceof GraphicalNode)
                text.append(text.length() > 0 ? "\n" : "").append(((GraphicalNode) o).getNodeLabel());
        }
        // The transferable holds the vector passed in; copySelectedNodes and copyGraphicalEntity
        // always pass a new one, and the entities in it are read when the paste happens.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { ENTITIES_FLAVOR, DataFlavor.stringFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return f.equals(ENTITIES_FLAVOR) || f.equals(DataFlavor.stringFlavor);
            }

            public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
                if (f.equals(ENTITIES_FLAVOR))
                    return ges;
                if (f.equals(DataFlavor.stringFlavor))
                    return text.toString();
                throw new UnsupportedFlavorException(f);
            }
        }, this);
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    /**
     * Pastes the clipboard: text while editing goes into the editor (null); text with one node
     * selected becomes its label (the node); other text becomes one concept a line, copied entities
     * come as copies (connections among them included), 20 points down and right (the Vector added).
     */
    public Object pasteFromClipboard() {
        Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
        try {
            if (t == null)
                return null;
            // Entities are not pasted while text is being edited; since the content also offers
            // text, the labels go into the editor instead.
            if (t.isDataFlavorSupported(ENTITIES_FLAVOR) && _textEdit == null)
                return addVectorOfGraphicalEntities(copies((Vector) t.getTransferData(ENTITIES_FLAVOR)), null, false, true);
            if (!t.isDataFlavorSupported(DataFlavor.stringFlavor))
                return null;
            String text = (String) t.getTransferData(DataFlavor.stringFlavor);
            if (_textEdit != null) {
                _textEdit.replaceSelection(text);
                return null;
            }
            Vector sel = selection(null);
            // Exactly one selected node takes the whole text, newlines included, as its label.
            if (sel.size() == 1 && sel.get(0) instanceof GraphicalNode) {
                GraphicalNode gn = (GraphicalNode) sel.get(0);
                gn.getNodeRef().setLabel(text);
                redrawAll();
                return gn;
            }
            Vector v = new Vector();
            // Blank lines are skipped and the other lines are trimmed, each becoming a concept
            // stacked 30 points apart below the edit bounds. With bounds (0,0,400,300), two lines
            // go to (60,330) and (60,360); skipped lines leave no gap because v.size() counts only
            // concepts already added.
            Rectangle area = _gcmap.getEditBounds2D(_ctx).getBounds();
            String[] lines = text.split("\n");
            for (int i = 0; i < lines.length; i++)
                if (lines[i].trim().length() > 0)
                    v.add(newNode(true, lines[i].trim(),
                            new Point(area.x + 60, area.y + area.height + 30 + 30 * v.size())));
            return addVectorOfGraphicalEntities(v, null, false, true);
        } catch (Exception xcp) {
            xcp.printStackTrace();
            return null;
        }
    }

    /** New nodes like the given ones, and new connections among them. */
    private Vector copies(Vector ges) {
        Hashtable map = new Hashtable();
        Vector res = new Vector();
        for (Enumeration e = ges.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (!(o instanceof GraphicalNode))
                continue;
            GraphicalNode gn = (GraphicalNode) o;
            Rectangle r = gn.getBounds(_ctx);
            // Each copy is 20 points right of and below its original's centre, and is a concept
            // only if the original was one.
            GraphicalNode copy = newNode(gn instanceof GraphicalConcept, gn.getNodeLabel(),
                    new Point((int) r.getCenterX() + 20, (int) r.getCenterY() + 20));
            copy.setStyleSheet(gn.getStyleSheet());
            // The local styles are gathered into a fresh vector for the copy.
            Vector styles = new Vector();
            for (Enumeration s = gn.getLocalStyles(); s.hasMoreElements();)
                styles.add(s.nextElement());
            copy.setLocalStyles(styles);
            map.put(gn, copy);
            res.add(copy);
        }
        for (Enumeration e = ges.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o instanceof GraphicalConnection) {
                GraphicalConnection gc = (GraphicalConnection) o;
                GraphicalNode a = (GraphicalNode) map.get(gc.getFirstGraphicalNodeRef());
                GraphicalNode b = (GraphicalNode) map.get(gc.getSecondGraphicalNodeRef());
                // A connection is copied only when both of its ends were copied; its control
                // points are not carried over.
                if (a != null && b != null)
                    res.add(newConnection(a, b, gc));
            }
        }
        return res;
    }

    // ---- resource group links

    public void showResourceGroupLinksPopup(GraphicalResourceGroup g) {
        hideResourceGroupLinksPopup();
        _linksPopup = new JPopupMenu();
        for (Enumeration e = ((ResourceGroup) g.getEntityRef()).getResourceLinkRefs(); e.hasMoreElements();) {
            final ResourceLink rl = (ResourceLink) e.nextElement();
            // The item shows the resource name, or the cached name when there is none; choosing it
            // asks the first CMapListener to open the link.
            _linksPopup.add(new JMenuItem(rl.getResourceName() != null ? rl.getResourceName() : rl.getCachedResourceName()))
                    .addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent ae) {
                            if (!_cmapListeners.isEmpty())
                                ((CMapListener) _cmapListeners.firstElement()).openResource(rl);
                        }
                    });
        }
        Rectangle r = g.getBounds(_ctx);
        // The popup shows just below the group, and only while the panel is on screen.
        if (isShowing())
            _linksPopup.show(this, r.x, r.y + r.height);
    }

    public void hideResourceGroupLinksPopup() {
        if (_linksPopup != null)
            _linksPopup.setVisible(false);
        _linksPopup = null;
    }
}
