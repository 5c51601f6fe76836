/*
 * Mouse, key and drop callbacks on one map component become CMapEvt requests posted through Core.
 * mousePressed picks a gesture mode from what lies under the pointer, and mouseDragged and
 * mouseReleased act only on that mode. Press, drag and release share _mode, _last, _pressed and
 * _ctrlPt. post stamps each request with the current action id, so every request from one gesture
 * carries the same id. The key and drop callbacks start a fresh id before posting.
 */
package nlk.util;

import core.base.Core;
import core.base.CorePopup;
import core.base.Module;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;
import javax.swing.SwingUtilities;

import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.ObjectId;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.event.cmap.*;
import nlk.util.nodeTextHandlers.TextEditHandler;

/**
 * Turns the mouse and keys on a map component into the cmap editor's requests, posted through
 * Core: click and ctrl-click select, a drag moves the selection, a drag on the empty canvas draws a
 * rubber band (with shift a lasso), a double-click adds a concept (on a node: edits its text; on a
 * connection: adds a control point, on a control point: removes it), a drag from the handle of a
 * selected node draws a new connection (into another map window too), Delete, Ctrl-C, Ctrl-V,
 * Ctrl-A, typing on a selected node edits it, Enter or Escape ends editing, the right button opens
 * the popup of the selection; drops are posted as CMapDroppedObjectEvt.
 */
public class CMapListener implements MouseListener, MouseMotionListener, KeyListener, DropTargetListener {
    /**
     * Gesture modes. mousePressed sets one, mouseDragged and mouseReleased read it, and
     * mouseReleased resets it to NONE. CTRLPT means a connection control point is being dragged.
     */
    private static final int NONE = 0, MOVE = 1, RUBBER = 2, LASSO = 3, CONNECT = 4, CTRLPT = 5;
    private final CMapComponent _comp;
    private final Core _core;
    private final Module _owner;
    private int _mode;
    /**
     * Map point of the last press or drag. MOVE posts the offset from it: a drag from (100,50) to
     * (104,47) posts (4,-3).
     */
    private Point _last;
    /**
     * A new id is made on each press, handled key stroke and drop, so several requests such as
     * selectOnly's deselect-all and select share one id.
     */
    private ObjectId _actionId;
    /**
     * _pressed is the entity hit at press time, or the handle node in CONNECT mode. _rollover is
     * the entity last reported by mouseMoved, so only changes are posted.
     */
    private GraphicalEntity _pressed, _rollover;
    /**
     * Index of the control point grabbed at press time, or -1 when none was hit.
     */
    private int _ctrlPt;

    public CMapListener(CMapComponent comp, Core core, Module owner) {
        _comp = comp;
        _core = core;
        _owner = owner;
    }

    /**
     * Sets the target component and action id on the event before posting. An exception from
     * postModuleEvt is printed and swallowed, so the input callback still returns normally.
     */
    private void post(CMapEvt evt, CMapComponent comp) {
        evt._cmapComp = comp;
        evt._actionId = _actionId;
        try {
            _core.postModuleEvt(evt);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    private void post(CMapEvt evt) {
        post(evt, _comp);
    }

    /** Opens the linked resource as the Views window does (a resource group's popup item). */
    void openResource(ResourceLink rl) {
        ResourceReference rr = rl.getResourceReferenceRef();
        new OpenResourceThread(_core, _owner, rr.getServerId(), rr.getProjectId(), rr.getResourceId(), rl.getResourceName(), null).start();
    }

    /**
     * Hit test in map coordinates with the component's drawing context; the result is null over
     * empty canvas.
     */
    private GraphicalEntity entityAt(CMapComponent comp, Point p) {
        return comp.getGraphicalConceptMapRef().getGraphicalEntityAt(p.x, p.y, comp.getDrawingContext());
    }

    /**
     * Compares by identity, scanning the whole selection each time.
     */
    private boolean selected(GraphicalEntity ge) {
        for (Enumeration e = _comp.getSelectedGraphicalEntitys(); e.hasMoreElements();)
            if (e.nextElement() == ge)
                return true;
        return false;
    }

    /**
     * Returns the first control point within 5 map units, boundary included. A point at (10,10) is
     * hit from (13,14), whose distance is exactly 5. Anything that is not a connection gives -1.
     */
    private int ctrlPtAt(GraphicalEntity ge, Point p) {
        if (ge instanceof GraphicalConnection) {
            Vector pts = ((GraphicalConnection) ge).getControlPointRefs();
            for (int i = 0; i < pts.size(); i++)
                if (((Point) pts.get(i)).distance(p) <= 5)
                    return i;
        }
        return -1;
    }

    // ---- mouse

    public void mousePressed(MouseEvent e) {
        // Focus is requested so later key strokes go to this component.
        _comp.requestFocusInWindow();
        Point p = _comp.ComponentToMap(e.getPoint());
        // A fresh id is made before any request of this press is posted.
        _actionId = new ObjectId();
        _mode = NONE;
        _last = p;
        // An open text edit is ended before the press is acted on.
        if (_comp.isInTextEditMode())
            post(new CMapStopTextEditNodeEvt(_owner));
        GraphicalEntity ge = entityAt(_comp, p);
        _pressed = ge;
        // Shown resource links are hidden on any press that is not on a resource group.
        if (!(ge instanceof GraphicalResourceGroup))
            post(new CMapHideResourceLinksEvt(_owner));
        // A right press opens the popup and leaves the mode at NONE, so the following drag and
        // release do nothing.
        if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
            popup(ge, e);
            return;
        }
        // The connection handle is tested before the entity, so a handle drawn over a node wins.
        GraphicalNode handle = _comp.getConnectionHandleAt(p.x, p.y);
        if (handle != null) {
            _pressed = handle;
            _mode = CONNECT;
            CMapStartNewConnectionEvt start = new CMapStartNewConnectionEvt(_owner);
            start._ge = handle;
            start._pt = p;
            post(start);
        } else if (ge instanceof GraphicalResourceGroup) {
            CMapShowResourceLinksEvt show = new CMapShowResourceLinksEvt(_owner);
            show._ge = ge;
            post(show);
        } else if (ge != null) {
            // Ctrl toggles the entity in the selection and leaves the mode at NONE, so dragging
            // afterwards does not move anything.
            if (e.isControlDown()) {
                CMapEvt sel = selected(ge) ? (CMapEvt) new CMapDeselectEntityEvt(_owner) : new CMapSelectEntityEvt(_owner);
                sel._ge = ge;
                post(sel);
            } else {
                // selectOnly keeps an existing multiple selection that already contains ge, so the
                // drag then moves the whole selection.
                selectOnly(ge);
                _ctrlPt = ctrlPtAt(ge, p);
                _mode = _ctrlPt >= 0 ? CTRLPT : MOVE;
            }
        } else {
            // With ctrl held, the current selection is kept when the band starts.
            if (!e.isControlDown())
                post(new CMapDeselectAllEntitiesEvt(_owner));
            CMapEvt start = e.isShiftDown() ? (CMapEvt) new CMapStartLassoSelectEvt(_owner) : new CMapStartDragSelectEvt(_owner);
            setXY(start, p);
            post(start);
            _mode = e.isShiftDown() ? LASSO : RUBBER;
        }
    }

    private void selectOnly(GraphicalEntity ge) {
        if (selected(ge))
            return;
        post(new CMapDeselectAllEntitiesEvt(_owner));
        CMapSelectEntityEvt sel = new CMapSelectEntityEvt(_owner);
        sel._ge = ge;
        post(sel);
    }

    /**
     * Lasso events take the first branch. Any other event is cast to CMapDragSelectEvt and would
     * fail that cast if it were not one.
     */
    private static void setXY(CMapEvt evt, Point p) {
        if (evt instanceof CMapLassoSelectEvt) {
            ((CMapLassoSelectEvt) evt)._x = p.x;
            ((CMapLassoSelectEvt) evt)._y = p.y;
        } else {
            ((CMapDragSelectEvt) evt)._x = p.x;
            ((CMapDragSelectEvt) evt)._y = p.y;
        }
    }

    public void mouseDragged(MouseEvent e) {
        Point p = _comp.ComponentToMap(e.getPoint());
        // MOVE posts a relative offset, while CTRLPT below posts the absolute map point.
        if (_mode == MOVE) {
            CMapModifySelectedRelativeLocationEvt move = new CMapModifySelectedRelativeLocationEvt(_owner);
            move._x = p.x - _last.x;
            move._y = p.y - _last.y;
            post(move);
        } else if (_mode == CTRLPT) {
            CMapModifyConnectionCtrlPtLocationEvt move = new CMapModifyConnectionCtrlPtLocationEvt(_owner);
            move._ge = _pressed;
            move._ctrlPt = _ctrlPt;
            move._x = p.x;
            move._y = p.y;
            post(move);
        } else if (_mode == RUBBER || _mode == LASSO) {
            CMapEvt update = _mode == LASSO ? (CMapEvt) new CMapUpdateLassoSelectEvt(_owner) : new CMapUpdateDragSelectEvt(_owner);
            setXY(update, p);
            post(update);
        } else if (_mode == CONNECT) {
            // The connection being drawn may point into another map window, so the update goes to
            // the component found there.
            Object[] at = componentAt(e);
            CMapUpdateNewConnectionEvt update = new CMapUpdateNewConnectionEvt(_owner);
            update._pt = (Point) at[1];
            post(update, (CMapComponent) at[0]);
        }
        // Updated after every drag so each MOVE offset covers only the last step.
        _last = p;
    }

    /** The map component under the mouse, in any window, and the point in its map. */
    private Object[] componentAt(MouseEvent e) {
        Point screen = e.getLocationOnScreen();
        Window[] wnds = Window.getWindows();
        for (int i = 0; i < wnds.length; i++) {
            if (!wnds[i].isShowing() || wnds[i] == SwingUtilities.getWindowAncestor(_comp) || !wnds[i].getBounds().contains(screen))
                continue;
            Point in = new Point(screen);
            SwingUtilities.convertPointFromScreen(in, wnds[i]);
            Component c = SwingUtilities.getDeepestComponentAt(wnds[i], in.x, in.y);
            CMapComponent other = c instanceof CMapComponent ? (CMapComponent) c
                : (CMapComponent) SwingUtilities.getAncestorOfClass(CMapComponent.class, c);
            if (other != null) {
                // Converts the screen point in place; this is safe because the method returns
                // right after.
                SwingUtilities.convertPointFromScreen(screen, other);
                return new Object[] { other, other.ComponentToMap(screen) };
            }
        }
        return new Object[] { _comp, _comp.ComponentToMap(e.getPoint()) };
    }

    public void mouseReleased(MouseEvent e) {
        Point p = _comp.ComponentToMap(e.getPoint());
        if (_mode == RUBBER) {
            CMapStopDragSelectEvt stop = new CMapStopDragSelectEvt(_owner);
            setXY(stop, p);
            post(stop);
        } else if (_mode == LASSO) {
            post(new CMapStopLassoSelectEvt(_owner));
        } else if (_mode == CONNECT) {
            Object[] at = componentAt(e);
            // The stop goes to this component, while connect posts the new entities to the
            // component under the release.
            post(new CMapStopNewConnectionEvt(_owner));
            connect((GraphicalNode) _pressed, (CMapComponent) at[0], (Point) at[1]);
        } else if (e.isPopupTrigger()) {
            popup(_pressed, e);
        }
        _mode = NONE;
    }

    /**
     * Adds the connection drawn from the node to the point of the map: to the node there, or to a new
     * concept; two concepts are joined through a new linking phrase. In another map the first end
     * is a copy of the node.
     */
    private void connect(GraphicalNode from, CMapComponent comp, Point p) {
        // p is in the coordinates of the target map, which is why the target comp is used for the
        // hit test.
        GraphicalEntity at = entityAt(comp, p);
        GraphicalNode to = at instanceof GraphicalNode ? (GraphicalNode) at : null;
        Vector add = new Vector();
        if (comp != _comp) {
            // The copy keeps the node's kind and label and is placed 150 units left of the drop: a
            // drop at (400,200) puts it at (250,200).
            from = CMapComponent.newNode(from instanceof GraphicalConcept, from.getNodeLabel(), new Point(p.x - 150, p.y));
            add.add(from);
        }
        // Releasing on the starting node adds nothing.
        if (to == from)
            return;
        if (to == null) {
            // Releasing on empty canvas or on a non-node makes an empty concept at the release
            // point.
            to = CMapComponent.newNode(true, "", p);
            add.add(to);
        }
        // Two concepts get a new linking phrase at the midpoint of their bounds' centers. For
        // centers (100,100) and (300,180) it goes at (200,140).
        if (from instanceof GraphicalConcept && to instanceof GraphicalConcept) {
            Rectangle a = from.getBounds(comp.getDrawingContext()), b = to.getBounds(comp.getDrawingContext());
            GraphicalNode lp = CMapComponent.newNode(false, "", new Point((int) (a.getCenterX() + b.getCenterX()) / 2,
                    (int) (a.getCenterY() + b.getCenterY()) / 2));
            add.add(lp);
            add.add(comp.newConnection(from, lp, null));
            add.add(comp.newConnection(lp, to, null));
        } else {
            add.add(comp.newConnection(from, to, null));
        }
        // All new nodes and connections travel in one event to the target map.
        CMapAddVectorOfEntitiesEvt evt = new CMapAddVectorOfEntitiesEvt(_owner);
        evt._vEntities = add;
        post(evt, comp);
    }

    public void mouseClicked(MouseEvent e) {
        // Only left double-clicks act here; single clicks are handled entirely by press and
        // release.
        if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
            return;
        Point p = _comp.ComponentToMap(e.getPoint());
        GraphicalEntity ge = entityAt(_comp, p);
        if (ge instanceof GraphicalNode) {
            CMapStartTextEditNodeEvt edit = new CMapStartTextEditNodeEvt(_owner);
            edit._ge = ge;
            post(edit);
        } else if (ge instanceof GraphicalConnection) {
            // A double-click on an existing control point removes that index; elsewhere on the
            // line a point is added at the index insertAt chooses.
            int i = ctrlPtAt(ge, p);
            CMapModifyEntityCtrlPtEvt pt = i >= 0 ? (CMapModifyEntityCtrlPtEvt) new CMapRemoveEntityCtrlPtEvt(_owner)
                : new CMapAddEntityCtrlPtEvt(_owner);
            pt._ge = ge;
            pt._ctrlPt = i >= 0 ? i : insertAt((GraphicalConnection) ge, p);
            pt._x = p.x;
            pt._y = p.y;
            post(pt);
        } else if (ge == null) {
            // No new id is made here, so the new concept and its text edit share the id from the
            // preceding press.
            CMapAddConceptEvt add = new CMapAddConceptEvt(_owner);
            add._ge = CMapComponent.newNode(true, "", p);
            post(add);
            CMapStartTextEditNodeEvt edit = new CMapStartTextEditNodeEvt(_owner);
            edit._ge = add._ge;
            post(edit);
        }
    }

    /** Where a new control point at p goes among the connection's points: the one adding least length. */
    private int insertAt(GraphicalConnection gc, Point p) {
        Vector pts = new Vector(gc.getControlPointRefs());
        pts.add(0, gc.getFirstGraphicalNodeRef().getConnectionPoint(_comp.getDrawingContext(), 0));
        pts.add(gc.getSecondGraphicalNodeRef().getConnectionPoint(_comp.getDrawingContext(), 0));
        int best = 0;
        double min = Double.MAX_VALUE;
        for (int i = 0; i + 1 < pts.size(); i++) {
            Point a = (Point) pts.get(i), b = (Point) pts.get(i + 1);
            double d = a.distance(p) + p.distance(b) - a.distance(b);
            if (d < min) {
                min = d;
                best = i;
            }
        }
        return best;
    }

    public void mouseMoved(MouseEvent e) {
        GraphicalEntity ge = entityAt(_comp, _comp.ComponentToMap(e.getPoint()));
        // A change to null, when the pointer leaves all entities, is posted as well.
        if (ge != _rollover) {
            _rollover = ge;
            CMapSetRolloverFocusEvt roll = new CMapSetRolloverFocusEvt(_owner);
            roll._ge = ge;
            post(roll);
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /** Opens the concept, linking phrase or multiple-entities popup for the selection. */
    private void popup(GraphicalEntity ge, MouseEvent e) {
        if (ge != null)
            selectOnly(ge);
        Vector sel = new Vector();
        for (Enumeration en = _comp.getSelectedGraphicalEntitys(); en.hasMoreElements();)
            sel.add(en.nextElement());
        String type = sel.size() > 1 ? "CMapWndMultipleEntitiesPopup" : sel.isEmpty() ? null
            : sel.get(0) instanceof GraphicalConcept ? "CMapWndConceptPopup"
            : sel.get(0) instanceof GraphicalLinkingPhrase ? "CMapWndLinkingPhrasePopup" : null;
        if (type != null)
            new CorePopup(_core, type, _comp, _comp.getContainingCoreWnd()).showPopup(e.getX(), e.getY());
    }

    // ---- keys

    public void keyPressed(KeyEvent e) {
        // Keys from the text editor are only watched for Enter without shift and for Escape, which
        // are consumed and end the edit. Shift-Enter and all other keys pass on to the editor.
        if (e.getSource() instanceof TextEditHandler) {
            if ((e.getKeyCode() == KeyEvent.VK_ENTER && !e.isShiftDown()) || e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                e.consume();
                _actionId = new ObjectId();
                post(new CMapStopTextEditNodeEvt(_owner));
            }
            return;
        }
        _actionId = new ObjectId();
        int code = e.getKeyCode();
        // Delete and Backspace both remove the selection.
        if (code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE)
            post(new CMapDeleteSelectedEntitiesEvt(_owner));
        else if (e.isControlDown() && code == KeyEvent.VK_C)
            post(new CMapCopySelectedEvt(_owner));
        else if (e.isControlDown() && code == KeyEvent.VK_V)
            post(new CMapPasteFromClipboardEvt(_owner));
        else if (e.isControlDown() && code == KeyEvent.VK_A)
            post(new CMapSelectAllEntitiesEvt(_owner));
    }

    public void keyTyped(KeyEvent e) {
        // Skips the editor's own keys, modifier combinations and control characters, so only
        // printable typing starts an edit.
        if (e.getSource() instanceof TextEditHandler || e.isControlDown() || e.isMetaDown() || e.isAltDown()
                || Character.isISOControl(e.getKeyChar()))
            return;
        Enumeration sel = _comp.getSelectedGraphicalEntitys();
        Object only = sel.hasMoreElements() ? sel.nextElement() : null;
        // Acts only when exactly one entity is selected and it is a node. The key event rides
        // along in _kevt with the edit request.
        if (only instanceof GraphicalNode && !sel.hasMoreElements()) {
            _actionId = new ObjectId();
            CMapStartTextEditNodeEvt edit = new CMapStartTextEditNodeEvt(_owner);
            edit._ge = (GraphicalNode) only;
            edit._kevt = e;
            post(edit);
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    // ---- drops

    public void dragEnter(DropTargetDragEvent dtde) {
        // Whatever drop action the source proposes is accepted.
        dtde.acceptDrag(dtde.getDropAction());
    }

    public void dragOver(DropTargetDragEvent dtde) {
        dtde.acceptDrag(dtde.getDropAction());
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    public void dragExit(DropTargetEvent dte) {
    }

    /** Posts the drop with the entity it fell on. */
    public void drop(DropTargetDropEvent dtde) {
        // The entity under the drop is null on empty canvas. Completion is reported as true as
        // soon as the request is posted, whatever its handling does.
        dtde.acceptDrop(dtde.getDropAction());
        CMapDroppedObjectEvt evt = new CMapDroppedObjectEvt(_owner);
        evt._ge = entityAt(_comp, _comp.ComponentToMap(dtde.getLocation()));
        evt._dtde = dtde;
        evt._cmc = _comp;
        _actionId = new ObjectId();
        post(evt);
        dtde.dropComplete(true);
    }
}
