/*
 * Builds a small concept map in a CMapWnd run by a Core with CMapRenderMod loaded, then drives
 * editing in two ways: synthetic mouse and key events dispatched on the Swing event thread, and
 * CMapEvt requests posted through the Core. The map has a chain Sun → gives → Light and a big node
 * Sky holding Cloud. post() gathers each request's replies through a reply waiter, while the
 * collect and changed callbacks gather selection and data-changed events. Many tests replay a
 * reply's undo events and compare state() snapshots. Many also re-post a request in a read-only
 * mode or under a refusing authenticator to check that it leaves the map as it was.
 */
package nlk.cmap;

import static org.junit.Assert.*;

import core.base.BaseEvt;
import core.base.Core;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import nlk.autolayout.RestoreInfoCMapLayout;
import nlk.autolayout.RestoreInfoEdge;
import nlk.autolayout.RestoreInfoNode;
import nlk.base.*;
import nlk.base.StyleSheet;
import nlk.event.cmap.*;
import nlk.exception.InvalidEditModeXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapEventAuthenticator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The editing jobs E1-E19 through Core, CMapRenderMod and CMapListener on a map in a CMapWnd, then the rules. */
public class CMapEditingTest {
    /**
     * Created afresh in setUp on a new temporary settings directory, so no test sees settings left
     * by another; every request and callback registration goes through it.
     */
    private Core _core;
    private CMapWnd _wnd;
    private CMapComponent _comp;
    /**
     * Model map holding the fixture's concepts, linking phrase and connections; _gcm is its
     * graphical map shown in _wnd.
     */
    private ConceptMap _cm;
    private GraphicalConceptMap _gcm;
    /**
     * _sun, _gives and _light sit at (60,60), (200,60) and (340,60) and are chained by _c1
     * (Sun→gives) and _c2 (gives→Light); _big (Sky) is a big node whose only child is _kid
     * (Cloud).
     */
    private GraphicalNode _sun, _gives, _light, _big, _kid;
    private GraphicalConnection _c1, _c2;
    /** Selection events posted by the map (CMapRenderMod.selectionChanged). */
    public final Vector posted = new Vector();

    /**
     * Registered by its name as a string in setUp, so its name and public signature must match
     * that registration.
     */
    public void collect(CMapEntitySelectionEvt e) {
        posted.add(e);
    }

    /**
     * Order matters here: nodes and connections exist before showCMap so the window shows them,
     * and the component's listeners are registered before any test sends gestures.
     */
    @Before
    public void setUp() throws Exception {
        Properties types = new Properties();
        // Maps the window name passed to createWnd below to the class to instantiate.
        types.setProperty("CMapWnd", "nlk.cmap.CMapWnd");
        _core = new Core(new nlk.util.CMapSettings(java.nio.file.Files.createTempDirectory("cmapedit").toFile()), types, false);
        _core.loadModules(new String[] { "nlk.cmap.CMapRenderMod" });
        _cm = new ConceptMap(new ObjectId());
        _gcm = new GraphicalConceptMap(_cm);
        _sun = node(true, "Sun", 60, 60);
        _gives = node(false, "gives", 200, 60);
        _light = node(true, "Light", 340, 60);
        _big = node(true, "Sky", 120, 250);
        _kid = node(true, "Cloud", 120, 290);
        // Makes Sky a big node; e4, e10, e11 and e17 rely on Cloud being its child.
        _big.getNodeRef().addNodeToBigNode(_kid.getNodeRef());
        _c1 = connect(_sun, _gives);
        _c2 = connect(_gives, _light);
        _wnd = (CMapWnd) _core.createWnd("CMapWnd", false);
        _wnd.showCMap(_gcm, null);
        // The component every posted request targets unless the request names another, and the one
        // all gestures are dispatched to.
        _comp = _wnd.getCMapComponentInFocus();
        // A 600×500 window keeps the tests' coordinates, such as (450,300) and (500,400), inside
        // the map.
        _wnd.setBounds(0, 0, 600, 500);
        // Gives the component its map listeners; key() later reads the component's first key
        // listener, which must exist by then.
        CMapRegisterListenersEvt reg = new CMapRegisterListenersEvt();
        reg._cmapComp = _comp;
        _core.postModuleEvt(reg);
        // Both callbacks are registered by method name, with the same last argument 1 used by
        // every registration in this class.
        _core.registerForModuleEvt(null, new CMapEntitySelectionEvt(), this, "collect", 1);
        _core.registerForModuleEvt(null, new CMapDSChangedEvt(), this, "changed", 1);
    }

    /**
     * changes gathers data-changed events through changed(); roll gathers rollover entities, popup
     * events and resource events from the handlers below, each test registering only the ones it
     * reads.
     */
    public final Vector changes = new Vector(), roll = new Vector();

    /**
     * Registered only in e16, so the resource event there is the first entry of roll.
     */
    public void resources(CMapAddResourcesEvt e) {
        roll.add(e);
    }

    /**
     * Shares the name "rolled" with the popup overload below; e19 registers both by that name, and
     * the two are told apart only by parameter type.
     */
    public void rolled(CMapSetRolloverFocusEvt e) {
        roll.add(e._ge);
    }

    /**
     * Receives the popup event that e19 registers for "CMapWndConceptPopup".
     */
    public void rolled(core.event.PopupOpeningEvt e) {
        roll.add(e);
    }


    public void changed(CMapDSChangedEvt e) {
        changes.add(e);
    }

    /**
     * Only the main window is disposed here; e7 disposes its second window itself.
     */
    @After
    public void tearDown() {
        _wnd.dispose();
    }

    @Test
    public void e1SelectByClickCtrlClickAndRequests() throws Exception {
        // A plain click replaces the selection, and a Ctrl-click then adds Light to it.
        click(location(_sun), 0, 1);
        click(location(_light), InputEvent.CTRL_DOWN_MASK, 1);
        assertEquals(v(_sun, _light), selected());
        // A Ctrl-click on an entity that is already selected removes it, leaving only Light.
        click(location(_sun), InputEvent.CTRL_DOWN_MASK, 1);
        assertEquals(one(_light), selected());
        Vector r = post(new CMapSelectAllConceptsEvt());
        // Four concepts are selected (Sun, Light, Sky and Cloud); the linking phrase gives is not
        // a concept.
        assertEquals(4, selected().size());
        assertTrue(r.get(0) instanceof CMapVectorOfEntitiesSelectedEvt);
        post(new CMapDeselectAllEntitiesEvt());
        // Selects into the named selection "search", which is kept apart from the default
        // selection that selected() reads.
        CMapSelectVectorOfEntitiesEvt some = new CMapSelectVectorOfEntitiesEvt();
        some._vEntities = v(_c1, _gives);
        some._name = "search";
        post(some);
        assertTrue(selected().isEmpty());
        assertEquals(2, java.util.Collections.list(_comp.getSelectedGraphicalEntitys("search")).size());
        post(new CMapSelectAllEntitiesEvt());
        // Seven entities: five nodes plus the connections c1 and c2.
        assertEquals(7, selected().size());
        refusedByAuthenticator(new CMapDeselectAllEntitiesEvt());
    }

    @Test
    public void e2RubberBandAndLassoSelectAndPublish() throws Exception {
        // The band from (10,10) to (400,110) covers the row at y=60 but not Sky at y=250, so it
        // catches Sun, gives, Light, c1 and c2.
        drag(new Point(10, 10), new Point(400, 110), 0);
        assertEquals(5, selected().size());
        assertTrue(selected().contains(_gives));
        CMapEvt last = (CMapEvt) posted.lastElement();
        assertTrue(last instanceof CMapVectorOfEntitiesSelectedEvt && last._actionId != null);
        // With Shift held, the drag path traces a lasso polygon
        // (10,10)→(130,10)→(130,110)→(10,110), which encloses only Sun at (60,60).
        int sh = InputEvent.SHIFT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK;
        mouse(MouseEvent.MOUSE_PRESSED, new Point(10, 10), sh, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, new Point(130, 10), sh, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, new Point(130, 110), sh, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, new Point(10, 110), sh, 1);
        // The release drops BUTTON1_DOWN_MASK because the button is no longer down, as the click
        // and drag helpers also do.
        mouse(MouseEvent.MOUSE_RELEASED, new Point(10, 110), InputEvent.SHIFT_DOWN_MASK, 1);
        assertEquals(one(_sun), selected());
        // A deselect event comes just before the final selection event, showing that the lasso
        // first clears the band's five entities.
        assertTrue(posted.get(posted.size() - 2) instanceof CMapVectorOfEntitiesDeselectedEvt);
        CMapStartDragSelectEvt start = new CMapStartDragSelectEvt();
        refusedByAuthenticator(start);
    }

    @Test
    public void e3AddByDoubleClickAndWithConnectionsAndChildren() throws Exception {
        // A double-click on empty space at (450,300) opens the in-place editor for a new concept;
        // Enter commits it there with the typed text.
        click(new Point(450, 300), 0, 2);
        assertTrue(_comp.isInTextEditMode());
        _comp.getTextEditHandler().setText("W");
        key(KeyEvent.VK_ENTER, 0, '\n');
        GraphicalNode water = (GraphicalNode) _gcm.getGraphicalEntityAt(450, 300, _comp.getDrawingContext());
        assertEquals("W", water.getNodeLabel());
        assertTrue(_cm.getConceptRef(water.getNodeRef().getId()) != null);
        // Deleting Sky also deletes its child, so the reply lists two entities; the test re-adds
        // them by hand instead of undoing.
        assertEquals(2, ((CMapVectorOfEntitiesDeletedEvt) post(deleteOf(_big)).get(0))._vEntities.size());
        CMapAddEntityEvt add = new CMapAddEntityEvt();
        add._ge = _big;
        CMapVectorOfEntitiesAddedEvt r = (CMapVectorOfEntitiesAddedEvt) post(add).get(0);
        // Adding a big node back brings its child with it, and Cloud is registered again under its
        // old id.
        assertEquals(v(_big, _kid), r._vEntities);
        assertEquals(_kid, _gcm.getGraphicalEntityRef(_kid.getId()));
        CMapAddVectorOfEntitiesEvt more = new CMapAddVectorOfEntitiesEvt();
        GraphicalNode sea = new GraphicalConcept(new Concept());
        // The new concept and its connection from Light are added in one request, so the
        // connection's end already exists when it is wired.
        more._vEntities = v(sea, _comp.newConnection(_light, sea, null));
        r = (CMapVectorOfEntitiesAddedEvt) post(more).get(0);
        assertEquals(2, r._vEntities.size());
        assertEquals(1, java.util.Collections.list(sea.getNodeRef().getIncomingConnectionRefs()).size());
        // The undo of an add is a single vector delete.
        assertTrue(r._undoEvents.get(0) instanceof CMapDeleteVectorOfEntitiesEvt);
        CMapAddConceptEvt one = new CMapAddConceptEvt();
        one._ge = new GraphicalConcept(new Concept());
        refused(one);
    }

    @Test
    public void e4DeleteByKeyAndRequestsUndoRestoresTheMap() throws Exception {
        String before = state();
        click(location(_sun), 0, 1);
        // top() aims at Sky's label instead of its centre, so the Ctrl-click picks Sky itself.
        click(top(_big), InputEvent.CTRL_DOWN_MASK, 1);
        key(KeyEvent.VK_DELETE, 0, KeyEvent.CHAR_UNDEFINED);
        CMapVectorOfEntitiesDeletedEvt r = (CMapVectorOfEntitiesDeletedEvt) changes.lastElement();
        // Four entities go: Sun, Sky, Cloud inside it, and c1, whose first end was Sun, so gives
        // loses its only incoming connection.
        assertEquals(4, r._vEntities.size());
        assertNull(_gcm.getGraphicalEntityRef(_kid.getId()));
        assertFalse(_gives.getNodeRef().hasIncomingConnections());
        undo(r);
        // state() marks selected entities with "*", and undo need not restore the selection, so
        // the marks are stripped before comparing.
        assertEquals(before.replace("*", ""), state().replace("*", ""));
        CMapDeleteVectorOfEntitiesEvt del = new CMapDeleteVectorOfEntitiesEvt();
        del._vEntities = v(_kid, _c2);
        r = (CMapVectorOfEntitiesDeletedEvt) post(del).get(0);
        // One undo event puts Cloud back into Sky and comes first, so undo(), which replays last
        // to first, applies it after the deleted entities are back.
        assertEquals(2, r._undoEvents.size());
        assertTrue(r._undoEvents.get(0) instanceof CMapAddNodeToBigNodeEvt);
        // Sky stops being a big node once its only child is deleted.
        assertFalse(_big.getNodeRef().isBigNode());
        undo(r);
        assertEquals(before.replace("*", ""), state().replace("*", ""));
        refused(deleteOf(_sun));
    }

    @Test
    public void e5MoveByDragAndRequestsUndoable() throws Exception {
        Point sun = location(_sun), light = location(_light);
        // The drag moves Sun's centre by exactly the drag offset (30,20).
        drag(sun, new Point(sun.x + 30, sun.y + 20), 0);
        assertEquals(new Point(sun.x + 30, sun.y + 20), location(_sun));
        CMapModifyVectorOfEntitiesLocationEvt move = new CMapModifyVectorOfEntitiesLocationEvt();
        move._vEntities = v(_sun, _big);
        move._vExtPointValues = v(new ExtPoint(100, 400), new ExtPoint(300, 400));
        Point kid = location(_kid), big = location(_big);
        CMapVectorOfEntitiesLocationModifiedEvt r = (CMapVectorOfEntitiesLocationModifiedEvt) post(move).get(0);
        assertEquals(new Point(100, 400), location(_sun));
        // Cloud keeps its offset from Sky's centre: Sky moves to (300,400), so Cloud shifts by
        // (300−big.x, 400−big.y).
        assertEquals(new Point(kid.x + 300 - big.x, kid.y + 400 - big.y), location(_kid));
        undo(r);
        // Undo returns Sun to where the drag left it, not to its starting point.
        assertEquals(new Point(sun.x + 30, sun.y + 20), location(_sun));
        assertEquals(kid, location(_kid));
        CMapModifyEntityLocationEvt one = new CMapModifyEntityLocationEvt();
        one._ge = _light;
        one._x = 500;
        refused(one);
        assertEquals(light, location(_light));
    }

    @Test
    public void e6EditTextInPlaceAndSetTextWithLocalStyles() throws Exception {
        // A double-click on an existing concept opens its editor; Enter commits and leaves edit
        // mode.
        click(location(_sun), 0, 2);
        assertTrue(_comp.isInTextEditMode());
        _comp.getTextEditHandler().setText("Star");
        key(KeyEvent.VK_ENTER, 0, '\n');
        assertFalse(_comp.isInTextEditMode());
        assertEquals("Star", _sun.getNodeLabel());
        CMapConceptTextModifiedEvt r = (CMapConceptTextModifiedEvt) changes.lastElement();
        // The undo event of a text change carries the previous label.
        assertEquals("Sun", ((CMapModifyEntityTextEvt) r._undoEvents.get(0))._text);
        click(location(_light), 0, 1);
        // Typing on a single-clicked concept starts editing with the typed character; after Escape
        // the label is still "D".
        key(KeyEvent.VK_D, 0, 'D');
        key(KeyEvent.VK_ESCAPE, 0, KeyEvent.CHAR_UNDEFINED);
        assertEquals("D", _light.getNodeLabel());
        CMapModifyLinkingPhraseTextEvt set = new CMapModifyLinkingPhraseTextEvt();
        set._ge = _gives;
        set._text = "makes";
        // The local style string is passed through unchanged and read back by getLocalStyles
        // below.
        set._localStyles = one("0,2|WEIGHT|2.0");
        CMapEntityTextModifiedEvt t = (CMapEntityTextModifiedEvt) post(set).get(0);
        assertEquals("makes", _gives.getNodeLabel());
        assertEquals("0,2|WEIGHT|2.0", _gives.getLocalStyles().nextElement());
        // Undo restores both the old label and the empty local styles.
        undo(t);
        assertEquals("gives", _gives.getNodeLabel());
        assertFalse(_gives.getLocalStyles().hasMoreElements());
        refused(set);
    }

    /**
     * Scans gcm for entities of the given kind other than other and _gives, failing if there is
     * more than one; returns null when none match. Skipping _gives lets e7 find the single new
     * linking phrase in the main map.
     */
    private GraphicalNode theOnly(GraphicalConceptMap gcm, Class kind, GraphicalNode other) {
        GraphicalNode found = null;
        for (Enumeration e = gcm.getGraphicalEntityRefs(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (kind.isInstance(o) && o != other && o != _gives) {
                assertNull(found);
                found = (GraphicalNode) o;
            }
        }
        return found;
    }

    /**
     * Checks only the first incoming and the first outgoing connection of lp: the incoming must
     * start at a and the outgoing must end at b.
     */
    private void linked(GraphicalNode a, GraphicalNode lp, GraphicalNode b) {
        assertEquals(a.getNodeRef(), ((Connection) lp.getNodeRef().getIncomingConnectionRefs().nextElement()).getFirstNodeRef());
        assertEquals(b.getNodeRef(), ((Connection) lp.getNodeRef().getOutgoingConnectionRefs().nextElement()).getSecondNodeRef());
    }

    @Test
    public void e7DrawNewConnectionsByDraggingAlsoIntoAnotherMapWindow() throws Exception {
        ConceptMap other = new ConceptMap(new ObjectId());
        GraphicalConceptMap ogcm = new GraphicalConceptMap(other);
        Concept moon = new Concept();
        moon.setLabel("Moon");
        other.addConceptRef(moon);
        GraphicalConcept gMoon = new GraphicalConcept(moon);
        gMoon.setX(150);
        gMoon.setY(100);
        moon.addGraphicalRepRef(ogcm, gMoon);
        CMapWnd wnd2 = (CMapWnd) _core.createWnd("CMapWnd", false);
        wnd2.showCMap(ogcm, null);
        CMapComponent comp2 = wnd2.getCMapComponentInFocus();
        CMapRegisterListenersEvt reg = new CMapRegisterListenersEvt();
        reg._cmapComp = comp2;
        _core.postModuleEvt(reg);
        wnd2.setBounds(700, 0, 400, 400);
        _wnd.setVisible(true);
        wnd2.setVisible(true);
        // Gestures are dispatched only once both components are on screen, because the drop below
        // is mapped from one window into the other.
        while (!comp2.isShowing() || !_comp.isShowing())
            Thread.sleep(50);
        // The empty invokeAndWait lets the event thread finish work already queued by showing the
        // windows.
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        click(location(_sun), 0, 1);
        Rectangle r = _sun.getBounds(_comp.getDrawingContext());
        // The drag handle sits at Sun's horizontal centre, 6 px above its top edge; for a top edge
        // at y=50 the handle is at y=44. The second drag reuses it, which relies on Sun not having
        // moved.
        Point handle = new Point((int) r.getCenterX(), r.y - 6);
        // Dragging from the handle onto Sky's label creates a linking phrase joining Sun to Sky.
        drag(handle, top(_big), 0);
        GraphicalNode lp = theOnly(_gcm, GraphicalLinkingPhrase.class, null);
        linked(_sun, lp, _big);
        click(location(_sun), 0, 1);
        // Moon's point in comp2 is converted into _comp coordinates, so the drag ends outside
        // _comp over the second window; the drop there creates a copy of Sun in the other map,
        // linked to Moon.
        drag(handle, javax.swing.SwingUtilities.convertPoint(comp2, new Point(150, 100), _comp), 0);
        GraphicalNode sun2 = theOnly(ogcm, GraphicalConcept.class, gMoon);
        assertEquals("Sun", sun2.getNodeLabel());
        linked(sun2, theOnly(ogcm, GraphicalLinkingPhrase.class, null), gMoon);
        wnd2.dispose();
    }

    @Test
    public void e8ControlPointsAndConnectionPointsOfEnds() throws Exception {
        CMapAddEntityCtrlPtEvt add = new CMapAddEntityCtrlPtEvt();
        add._ge = _c1;
        add._x = 130;
        add._y = 20;
        CMapConnectionCtrlPtAddedEvt added = (CMapConnectionCtrlPtAddedEvt) post(add).get(0);
        // Clicking the new control point on the selected connection lets the following drag move
        // the point itself, to (130,0).
        click(new Point(130, 20), 0, 1);
        drag(new Point(130, 20), new Point(130, 0), 0);
        assertEquals(new ExtPoint(130, 0), _c1.getControlPointRefs().get(0));
        CMapModifyConnectionCtrlPtLocationEvt move = new CMapModifyConnectionCtrlPtLocationEvt();
        move._ge = _c1;
        move._x = 90;
        move._y = 90;
        CMapConnectionCtrlPtLocationModifiedEvt moved = (CMapConnectionCtrlPtLocationModifiedEvt) post(move).get(0);
        // Undo brings the control point back from (90,90) to (130,0).
        undo(moved);
        assertEquals(new ExtPoint(130, 0), _c1.getControlPointRefs().get(0));
        CMapModifyConnectionCtrlPtLocationEvt end = new CMapModifyConnectionCtrlPtLocationEvt();
        end._ge = _c1;
        // With _ctrlPt 1 and _NodeConnectionPt 7, the request changes the connection point of c1's
        // second end, as the asserts show: undo gives 0 and re-posting gives 7.
        end._ctrlPt = 1;
        end._NodeConnectionPt = 7;
        undo((CMapDSChangedEvt) post(end).get(0));
        assertEquals(0, _c1.getSecondNodeConnectionPointPos());
        post(end);
        assertEquals(7, _c1.getSecondNodeConnectionPointPos());
        // A double-click on a control point removes it, leaving c1 with none.
        click(new Point(130, 0), 0, 2);
        assertTrue(_c1.getControlPointRefs().isEmpty());
        undo(added);
        refused(add);
    }

    @Test
    public void e9AddAndRemoveStyles() throws Exception {
        StyleSheet big = new StyleSheet();
        big.put("nlk.base.graphicalconcept.text.font.size", new Integer(24));
        CMapAddStylesEvt add = new CMapAddStylesEvt();
        add._ge = _sun;
        add._styles = big;
        int h = _sun.getBounds(_comp.getDrawingContext()).height;
        CMapEntityStylesAddedEvt r = (CMapEntityStylesAddedEvt) post(add).get(0);
        // A 24-point font makes Sun's bounds taller; removing the same sheet restores the old
        // height exactly.
        assertTrue(_sun.getBounds(_comp.getDrawingContext()).height > h);
        CMapRemoveStylesEvt remove = new CMapRemoveStylesEvt();
        remove._ge = _sun;
        remove._styles = big;
        post(remove);
        assertEquals(h, _sun.getBounds(_comp.getDrawingContext()).height);
        refused(add);
        // With Light in text edit mode and its first two characters selected, the added sheet
        // becomes a local style on that range once Enter commits.
        click(location(_light), 0, 2);
        _comp.getTextEditHandler().select(0, 2);
        StyleSheet bold = new StyleSheet();
        bold.put("nlk.base.graphicalconcept.text.font.style", new Integer(1));
        add._ge = _light;
        add._styles = bold;
        post(add);
        key(KeyEvent.VK_ENTER, 0, '\n');
        assertTrue(java.util.Collections.list(_light.getLocalStyles()).contains("0,2|WEIGHT|2.0"));
    }

    /** A named sheet becomes the concept's parent sheet, drawn with its values; removed again, and undone. */
    @Test
    public void e9NamedSheetBecomesParentAndIsRemoved() throws Exception {
        StyleSheet big = new StyleSheet("Headline");
        big.put("nlk.base.graphicalconcept.text.font.size", new Integer(24));
        CMapAddStylesEvt add = new CMapAddStylesEvt();
        add._ge = _sun;
        add._styles = big;
        int h = _sun.getBounds(_comp.getDrawingContext()).height;
        CMapEntityStylesAddedEvt r = (CMapEntityStylesAddedEvt) post(add).get(0);
        // A named sheet is set as the parent of Sun's own sheet instead of being merged into it.
        assertSame(big, _sun.getStyleSheet().getParent());
        assertTrue(_sun.getBounds(_comp.getDrawingContext()).height > h);
        CMapRemoveStylesEvt remove = new CMapRemoveStylesEvt();
        remove._ge = _sun;
        remove._styles = big;
        // Undoing the removal makes the named sheet the parent again; undoing the original add
        // then drops it and restores the height.
        undo((CMapDSChangedEvt) post(remove).get(0));
        assertSame(big, _sun.getStyleSheet().getParent());
        undo(r);
        assertNotSame(big, _sun.getStyleSheet().getParent());
        assertEquals(h, _sun.getBounds(_comp.getDrawingContext()).height);
    }

    @Test
    public void e10BigNodesFillEmptyExpandAndCollapseUndoable() throws Exception {
        CMapAddVectorOfNodesToBigNodeEvt in = new CMapAddVectorOfNodesToBigNodeEvt();
        in._geBigNode = _big;
        in._vNodes = v(_sun, _kid);
        // Adds Sun and Cloud to Sky; Cloud is already a child, and Sky's bounds grow to contain
        // Sun's centre.
        CMapVectorOfNodesAddedToBigNodeEvt r = (CMapVectorOfNodesAddedToBigNodeEvt) post(in).get(0);
        assertEquals(_big.getNodeRef(), _sun.getNodeRef().getParentBigNodeRef());
        assertTrue(_big.getBounds(_comp.getDrawingContext()).contains(location(_sun)));
        // Undo takes out only Sun; Cloud stays in Sky because it was a child before the request.
        undo(r);
        assertNull(_sun.getNodeRef().getParentBigNodeRef());
        assertEquals(_big.getNodeRef(), _kid.getNodeRef().getParentBigNodeRef());
        CMapRemoveNodeFromBigNodeEvt out = new CMapRemoveNodeFromBigNodeEvt();
        out._ge = _kid;
        undo((CMapDSChangedEvt) post(out).get(0));
        assertEquals(_big.getNodeRef(), _kid.getNodeRef().getParentBigNodeRef());
        CMapExpandShrinkBigNode shrink = new CMapExpandShrinkBigNode();
        shrink._ge = _big;
        String open = state();
        // Collapsing Sky leaves Cloud out of the draw order.
        CMapBigNodeExpandedStateChangedEvt c = (CMapBigNodeExpandedStateChangedEvt) post(shrink).get(0);
        assertFalse(_big.isExpanded());
        assertFalse(_gcm.getDrawOrderListOfGEs(_comp.getDrawingContext(), false).contains(_kid));
        undo(c);
        assertEquals(open, state());
        _big.setLocalStyles(one("0,3|WEIGHT|2.0"));
        CMapStartTextEditNodeEvt edit = new CMapStartTextEditNodeEvt();
        edit._ge = _big;
        // Sky enters text edit mode before the collapse, so the collapse commits the edit first;
        // its text-modified event is therefore second to last in changes.
        post(edit);
        post(shrink);
        undo((CMapConceptTextModifiedEvt) changes.get(changes.size() - 2));
        // Undoing that text change leaves Sky's local styles as they were set before editing.
        assertEquals(one("0,3|WEIGHT|2.0"), java.util.Collections.list(_big.getLocalStyles()));
        refused(in);
        refusedByAuthenticator(shrink);
    }

    @Test
    public void e11MergeNodesUndoable() throws Exception {
        String before = state();
        CMapMergeNodesEvt merge = new CMapMergeNodesEvt();
        merge._ge = _sun;
        merge._vNodesToMerge = v(_light, _big);
        // Light and Sky are merged into Sun: Light's view is gone, Cloud's parent becomes Sun, and
        // gives' outgoing connection now ends at Sun.
        CMapNodesMergedEvt r = (CMapNodesMergedEvt) post(merge).get(0);
        assertNull(_gcm.getGraphicalEntityRef(_light.getId()));
        assertEquals(_sun.getNodeRef(), _kid.getNodeRef().getParentBigNodeRef());
        assertEquals(_sun.getNodeRef(), ((Connection) _gives.getNodeRef().getOutgoingConnectionRefs().nextElement()).getSecondNodeRef());
        undo(r);
        // Here the selection marks are compared too, unlike in e4.
        assertEquals(before, state());
        refused(merge);
    }

    @Test
    public void e12ReplaceEntitiesUndoable() throws Exception {
        String before = state();
        GraphicalConcept star = new GraphicalConcept(new Concept());
        star.getNodeRef().setLabel("Star");
        CMapReplaceEntityEvt replace = new CMapReplaceEntityEvt();
        replace._ge = _sun;
        replace._geNew = star;
        // Replacing an entity yields two replies; they are undone in reverse order, second reply
        // first.
        Vector r = post(replace);
        // The new concept takes over Sun's connections and lands at (60,60).
        assertEquals(star, _c1.getFirstGraphicalNodeRef());
        assertEquals(location(star), new Point(60, 60));
        assertNull(_gcm.getGraphicalEntityRef(_sun.getId()));
        undo((CMapDSChangedEvt) r.get(1));
        undo((CMapDSChangedEvt) r.get(0));
        assertEquals(before, state());
        // A connection can be replaced by a new connection between other nodes, here Sun→Light in
        // place of c2.
        GraphicalConnection c = _comp.newConnection(_sun, _light, null);
        replace._ge = _c2;
        replace._geNew = c;
        post(replace);
        assertEquals(c, _gcm.getGraphicalEntityRef(c.getId()));
        assertNull(_gcm.getGraphicalEntityRef(_c2.getId()));
        refused(replace);
    }

    @Test
    public void e13ShowHidePlainAndSmartWithDependentPhrasesAndConnections() throws Exception {
        CMapSmartlyHideEntityEvt hide = new CMapSmartlyHideEntityEvt();
        hide._ge = _sun;
        // Smart hiding of Sun hides four entities, including gives and c2, while Light stays
        // visible.
        Vector hidden = ((CMapEntitySmartlyHiddenEvt) post(hide).get(0))._vEntities;
        assertEquals(4, hidden.size());
        assertTrue(hidden.contains(_gives) && hidden.contains(_c2) && _light.isVisible());
        CMapSmartlyShowEntityEvt show = new CMapSmartlyShowEntityEvt();
        show._ge = _sun;
        // Smart showing brings back the same four entities.
        assertEquals(4, ((CMapEntitySmartlyShownEvt) post(show).get(0))._vEntities.size());
        assertTrue(_gives.isVisible() && _c1.isVisible() && _c2.isVisible());
        CMapHideVectorOfEntitiesEvt plain = new CMapHideVectorOfEntitiesEvt();
        plain._vEntities = v(_sun, _light);
        // Plain hiding touches only the listed nodes, so c1 stays visible.
        post(plain);
        assertFalse(_sun.isVisible() || _light.isVisible());
        assertTrue(_c1.isVisible());
        refusedByAuthenticator(show);
    }

    @Test
    public void e14TransparencyPlainAndSmart() throws Exception {
        CMapSetVectorOfEntitiesTransparencyEvt plain = new CMapSetVectorOfEntitiesTransparencyEvt();
        plain._vEntities = v(_sun, _light);
        plain._transparency = 0.5f;
        post(plain);
        assertEquals(0.5f, _light.getTransparencyLevel(), 0);
        // Plain transparency leaves connections at 0 even when their ends change.
        assertEquals(0f, _c1.getTransparencyLevel(), 0);
        CMapSmartlySetEntityTransparencyEvt smart = new CMapSmartlySetEntityTransparencyEvt();
        smart._ge = _sun;
        smart._transparency = 0.8f;
        Vector changed = ((CMapEntityTransparencySmartlySetEvt) post(smart).get(0))._vEntities;
        assertEquals(0.8f, _c1.getTransparencyLevel(), 0);
        // Smart transparency on Sun reaches exactly Sun, c1, gives and c2, in that order.
        assertEquals(java.util.Arrays.asList(_sun, _c1, _gives, _c2), changed);
        refusedByAuthenticator(smart);
    }

    @Test
    public void e15ReverseConnectionsAndSetBidirectional() throws Exception {
        CMapReverseConnectionDirectionEvt rev = new CMapReverseConnectionDirectionEvt();
        rev._ge = _gives;
        // Reversing at the linking phrase flips both of its connections: c2 now starts at Light,
        // c1 runs from gives to Sun, and Sun gains an incoming connection.
        CMapConnectionDirectionModifiedEvt r = (CMapConnectionDirectionModifiedEvt) post(rev).get(0);
        assertEquals(_light, _c2.getFirstGraphicalNodeRef());
        assertEquals(_gives.getNodeRef(), _c1.getConnectionRef().getFirstNodeRef());
        assertTrue(_sun.getNodeRef().hasIncomingConnections());
        undo(r);
        assertEquals(_sun, _c1.getFirstGraphicalNodeRef());
        CMapSetBidirectionalValueEvt bi = new CMapSetBidirectionalValueEvt();
        bi._ge = _c1;
        bi._bidirectional = true;
        post(bi);
        assertTrue(_c1.getConnectionRef().isBidirectional());
        refused(rev);
    }

    @Test
    public void e16CopyAndPasteEntitiesTextAndAnImage() throws Exception {
        click(location(_sun), 0, 1);
        click(location(_gives), InputEvent.CTRL_DOWN_MASK, 1);
        // The click at (130,60), between Sun and gives, adds a third entity to the selection
        // before Ctrl-C.
        click(new Point(130, 60), InputEvent.CTRL_DOWN_MASK, 1);
        key(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, KeyEvent.CHAR_UNDEFINED);
        click(new Point(500, 400), 0, 1);
        key(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK, KeyEvent.CHAR_UNDEFINED);
        // After the paste the copies are the selection: three entities, none of them originals,
        // with each concept copy at (80,80) instead of at the clicked point (500,400).
        Vector copies = selected();
        assertEquals(3, copies.size());
        assertFalse(copies.contains(_sun));
        for (int i = 0; i < 3; i++)
            if (copies.get(i) instanceof GraphicalConcept)
                assertEquals(new Point(80, 80), location((GraphicalNode) copies.get(i)));
        java.awt.datatransfer.Clipboard cb = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
        // Text on the clipboard pasted with Light selected replaces Light's label.
        cb.setContents(new java.awt.datatransfer.StringSelection("Moon"), null);
        click(location(_light), 0, 1);
        key(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK, KeyEvent.CHAR_UNDEFINED);
        assertEquals("Moon", _light.getNodeLabel());
        final java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // A clipboard holding only an image flavor; pasting it with Light selected produces a
        // resource request to add a file whose image is 8 px wide.
        cb.setContents(new java.awt.datatransfer.Transferable() {
            public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
                return new java.awt.datatransfer.DataFlavor[] { java.awt.datatransfer.DataFlavor.imageFlavor };
            }

            public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor f) {
                return java.awt.datatransfer.DataFlavor.imageFlavor.equals(f);
            }

            public Object getTransferData(java.awt.datatransfer.DataFlavor f) {
                return img;
            }
        }, null);
        _core.registerForModuleEvt(null, new CMapAddResourcesEvt(), this, "resources", 1);
        key(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK, KeyEvent.CHAR_UNDEFINED);
        CMapAddResourcesEvt res = (CMapAddResourcesEvt) roll.get(0);
        assertEquals(_light, res._geAddTo);
        assertTrue(javax.imageio.ImageIO.read(((nlk.util.resourceChoosers.FileSystemEntry) res._entries.get(0)).getFile()).getWidth() == 8);
        refused(new CMapPasteFromClipboardEvt());
    }

    @Test
    public void e17LayoutAppliedAndUndone() throws Exception {
        String before = state();
        Point sun = location(_sun), big = location(_big);
        // prv holds the current positions with line style 1 and no control points; it is what the
        // undo restores.
        RestoreInfoCMapLayout prv = new RestoreInfoCMapLayout(v(new RestoreInfoNode(_sun, sun.x, sun.y, true),
                new RestoreInfoNode(_big, big.x, big.y, true)), one(new RestoreInfoEdge(_c1, 1, new Vector())), 0, 0, 0, 0);
        // The asserts show positions less 10 on each axis, matching the 10, 10 passed here:
        // (110,310) becomes (100,300) and the control point (210,210) becomes (200,200). The width
        // 900 becomes the canvas width, and false collapses Sky.
        RestoreInfoCMapLayout lay = new RestoreInfoCMapLayout(v(new RestoreInfoNode(_sun, 110, 310, true),
                new RestoreInfoNode(_big, 400, 400, false)), one(new RestoreInfoEdge(_c1, 3, one(new ExtPoint(210, 210)))), 10, 10, 900, 700);
        CMapModifyLayoutEvt evt = new CMapModifyLayoutEvt(null, _comp, lay, prv);
        CMapModifiedLayoutEvt r = (CMapModifiedLayoutEvt) post(evt).get(0);
        assertEquals(new Point(100, 300), location(_sun));
        assertFalse(_big.isExpanded());
        assertEquals(new ExtPoint(200, 200), _c1.getControlPointRefs().get(0));
        assertEquals(new Integer(3), _c1.getStyleSheet().get("nlk.base.graphicalconnection.line.style"));
        assertEquals(900, _gcm.getCanvasWidth());
        undo(r);
        assertEquals(before, state());
        assertEquals(new Integer(1), _c1.getStyleSheet().get("nlk.base.graphicalconnection.line.style"));
        refused(evt);
    }

    /** Each refusable request from a module named "Tester": allowed in mode 0, in mode 3 when listed, in mode 4 when the authenticator says so. */
    @Test
    public void e18EditModesGateRequests() throws Exception {
        // A proxy Module whose getName answers "Tester" and whose other methods return null, so
        // requests can be posted as if by a module with that name.
        core.base.Module tester = (core.base.Module) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { core.base.Module.class }, new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
                        return m.getName().equals("getName") ? "Tester" : null;
                    }
                });
        // Mode 3 set through a request, with "Tester" as the only listed module.
        CMapSetMapEditModeEvt mode = new CMapSetMapEditModeEvt(tester);
        mode._editMode = 3;
        mode._moduleList = one("Tester");
        post(mode);
        assertEquals(3, _comp.getEditMode());
        // From here on the authenticator allows only location moves, which decides mode 4 in the
        // loop below.
        _comp.setEditModeCMapEventAuthenticator(new CMapEventAuthenticator() {
            public boolean isEventAllowed(CMapEvt evt) {
                return evt instanceof CMapModifyEntityLocationEvt;
            }
        });
        for (int m = 0; m <= 4; m++) {
            _comp.setEditMode(m);
            CMapModifyEntityLocationEvt move = new CMapModifyEntityLocationEvt(tester);
            move._ge = _sun;
            move._x = 100 + m;
            CMapEvt r = (CMapEvt) post(move).get(0);
            // Moves are refused only in modes 1 and 2.
            assertEquals("mode " + m, m == 1 || m == 2, r._xcp instanceof InvalidEditModeXcp);
            CMapCopySelectedEvt copy = new CMapCopySelectedEvt(tester);
            // The clipboard is primed with "-" so that an allowed copy shows by overwriting it.
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection("-"), null);
            post(new CMapSelectAllConceptsEvt(tester));
            post(copy);
            // Copies are refused only in modes 2 and 4; mode 1 still allows them, and mode 4
            // allows only what the authenticator passes.
            assertEquals("mode " + m, m == 2 || m == 4, "-".equals(java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                    .getData(java.awt.datatransfer.DataFlavor.stringFlavor)));
        }
        // In mode 3 a module that is not listed is refused.
        _comp.setEditModeModuleList(one("Other"));
        _comp.setEditMode(3);
        CMapModifyEntityLocationEvt move = new CMapModifyEntityLocationEvt(tester);
        move._ge = _sun;
        assertTrue(((CMapEvt) post(move).get(0))._xcp instanceof InvalidEditModeXcp);
    }

    /** Mode 3: a merge posted by a listed module is carried out, one by a module not listed is refused. */
    @Test
    public void e18MergeFromListedModuleOnly() throws Exception {
        // The module instance only supplies the source name checked against the list.
        CMapRenderMod mod = new CMapRenderMod();
        _comp.setEditModeModuleList(one("Other"));
        _comp.setEditMode(3);
        CMapMergeNodesEvt merge = new CMapMergeNodesEvt(mod);
        merge._ge = _sun;
        merge._vNodesToMerge = one(_light);
        // While only "Other" is listed, the merge is refused and Light's view remains.
        assertTrue(((CMapEvt) post(merge).get(0))._xcp instanceof InvalidEditModeXcp);
        assertNotNull(_gcm.getGraphicalEntityRef(_light.getId()));
        _comp.setEditModeModuleList(one(mod.getName()));
        assertNull(((CMapEvt) post(merge).get(0))._xcp);
        assertNull(_gcm.getGraphicalEntityRef(_light.getId()));
    }

    @Test
    public void e19CenterRepaintRolloverLinksPopupAndOrphan() throws Exception {
        // A 200×150 window is smaller than the map, so centring on (340,290) must scroll the
        // viewport right.
        _wnd.setSize(200, 150);
        _wnd.setVisible(true);
        CMapCenteredViewPortEvt c = (CMapCenteredViewPortEvt) post(new CMapCenterViewPortEvt(null, _comp, 340, 290)).get(0);
        assertNotNull(c._centerViewPortRequestingEvt);
        assertTrue(_comp.getVisibleRect().x > 0);
        post(new CMapRepaintAllEntitiesEvt());
        ResourceGroup rg = new ResourceGroup();
        rg.setNodeRef(_sun.getNodeRef());
        rg.addResourceLinkRef(new ResourceLink(null, "photo.jpg", "", "photo.jpg", null, null));
        GraphicalResourceGroup grg = new GraphicalResourceGroup(rg, (GraphicalConcept) _sun);
        // Adds a resource group with one link as a view attached to Sun, so it gets bounds of its
        // own.
        _comp.addVectorOfGraphicalEntities(one(grg), null, false, true);
        Rectangle r = grg.getBounds(_comp.getDrawingContext());
        _core.registerForModuleEvt(null, new CMapSetRolloverFocusEvt(), this, "rolled", 1);
        mouse(MouseEvent.MOUSE_MOVED, new Point(r.x + 3, r.y + 3), 0, 0);
        // The mouse move over the group is the only rollover since registration, so roll holds
        // just the group.
        assertEquals(one(grg), roll);
        click(new Point(r.x + 3, r.y + 3), 0, 1);
        _core.registerForPopupEvt(null, "CMapWndConceptPopup", new core.event.PopupOpeningEvt(), this, "rolled", 1);
        // A right-button press on Sun opens the concept popup, which reaches the popup overload of
        // rolled.
        mouse(MouseEvent.MOUSE_PRESSED, location(_sun), InputEvent.BUTTON3_DOWN_MASK, 1);
        assertTrue(roll.lastElement() instanceof core.event.PopupOpeningEvt);
        CMapOrphanResourceGroupEvt orphan = new CMapOrphanResourceGroupEvt();
        orphan._ge = grg;
        // Orphaning is refused in read-only mode, then carried out in mode 0 and removes the
        // group's view.
        refused(orphan);
        post(orphan);
        assertNull(_gcm.getGraphicalEntityRef(grg.getId()));
    }

    /**
     * A request subclass with no handler of its own.
     */
    public static class MySelectEvt extends CMapSelectEntityEvt {
    }

    @Test
    public void subclassRequestReachesItsSuperclassHandler() throws Exception {
        MySelectEvt sel = new MySelectEvt();
        sel._ge = _gives;
        // It is handled as its superclass: selecting gives, a linking phrase, yields a
        // linking-phrase-selected reply.
        assertTrue(post(sel).get(0) instanceof CMapLinkingPhraseSelectedEvt);
        assertEquals(one(_gives), selected());
    }

    private CMapDeleteEntityEvt deleteOf(GraphicalEntity ge) {
        CMapDeleteEntityEvt d = new CMapDeleteEntityEvt();
        d._ge = ge;
        return d;
    }

    /**
     * Builds the model node and its view, sets the view's position and then links the view to _gcm
     * through the node.
     */
    private GraphicalNode node(boolean concept, String label, int x, int y) {
        Node n = concept ? (Node) new Concept() : new LinkingPhrase();
        n.setLabel(label);
        n.setConceptMapRef(_cm);
        GraphicalNode gn = concept ? (GraphicalNode) new GraphicalConcept((Concept) n) : new GraphicalLinkingPhrase((LinkingPhrase) n);
        if (concept)
            _cm.addConceptRef((Concept) n);
        else
            _cm.addLinkingPhraseRef((LinkingPhrase) n);
        gn.setX(x);
        gn.setY(y);
        n.addGraphicalRepRef(_gcm, gn);
        return gn;
    }

    /**
     * Wires a connection from a to b into both nodes, the model map and the graphical ends, then
     * links its view to _gcm.
     */
    private GraphicalConnection connect(GraphicalNode a, GraphicalNode b) {
        Connection c = new Connection(a.getNodeRef(), b.getNodeRef(), _cm);
        a.getNodeRef().addOutgoingConnectionRef(c);
        b.getNodeRef().addIncomingConnectionRef(c);
        _cm.addConnectionRef(c);
        GraphicalConnection gc = new GraphicalConnection(c);
        gc.setFirstGraphicalNodeRef(a);
        gc.setSecondGraphicalNodeRef(b);
        c.addGraphicalRepRef(_gcm, gc);
        return gc;
    }

    /** Posts the request on the map and returns its replies. */
    private Vector post(final CMapEvt e) throws Exception {
        final Vector replies = new Vector();
        // Requests that name no component go to the main map's component.
        e._cmapComp = e._cmapComp == null ? _comp : e._cmapComp;
        e.setReplyWaiter(new BaseEvt.ReplyWaiter() {
            public void replyArrived(BaseEvt request, BaseEvt reply) {
                replies.add(reply);
            }
        });
        final Exception[] failed = new Exception[1];
        // Posts on the event thread; the vector holds the replies that arrived by the time
        // invokeAndWait returns, and any exception from posting is rethrown on the test thread.
        onEdt(new Runnable() {
            public void run() {
                try {
                    _core.postModuleEvt(e);
                } catch (Exception x) {
                    failed[0] = x;
                }
            }
        });
        if (failed[0] != null)
            throw failed[0];
        return replies;
    }

    /** Runs the gesture or request on the event thread, after whatever the windows still have to do there. */
    private static void onEdt(Runnable r) {
        try {
            javax.swing.SwingUtilities.invokeAndWait(r);
        } catch (Exception x) {
            // invokeAndWait wraps anything thrown inside the runnable, assertion errors included,
            // so failures surface here as a RuntimeException.
            throw new RuntimeException(x);
        }
    }

    /** Posts the request in a read-only map (mode 1): it must be refused and leave the map as it was. */
    private void refused(CMapEvt e) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // a view the windows still have to lay out or paint gets its final bounds first
            }
        });
        // The snapshot is taken in mode 0 before switching to mode 1, and mode 0 is restored
        // before the map is compared.
        String before = state();
        _comp.setEditMode(1);
        Vector r = post(e);
        _comp.setEditMode(0);
        // Accepts either no reply or a reply carrying InvalidEditModeXcp.
        assertTrue(r.isEmpty() || ((CMapEvt) r.get(0))._xcp instanceof InvalidEditModeXcp);
        assertEquals(before, state());
    }

    /** Refused by an authenticator saying no (mode 4). */
    private void refusedByAuthenticator(CMapEvt e) throws Exception {
        String before = state();
        // Mode 4 defers to the authenticator, which here refuses everything; mode 0 is restored
        // before the compare, and the authenticator stays installed.
        _comp.setEditMode(4);
        _comp.setEditModeCMapEventAuthenticator(new CMapEventAuthenticator() {
            public boolean isEventAllowed(CMapEvt evt) {
                return false;
            }
        });
        Vector r = post(e);
        _comp.setEditMode(0);
        assertTrue(r.isEmpty() || ((CMapEvt) r.get(0))._xcp instanceof InvalidEditModeXcp);
        assertEquals(before, state());
    }

    /** What the map holds: each view's kind, label, centre, visibility, transparency and its connections' ends. */
    private String state() {
        Vector lines = new Vector();
        Vector sel = selected();
        // One line per view; sorting makes the snapshot independent of enumeration order. A "*"
        // marks views that are in the default selection.
        for (Enumeration e = _gcm.getGraphicalEntityRefs(); e.hasMoreElements();) {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            StringBuffer sb = new StringBuffer();
            sb.append(ge.getClass().getSimpleName()).append(ge.isVisible()).append(ge.getTransparencyLevel());
            if (sel.contains(ge))
                sb.append("*");
            if (ge instanceof GraphicalNode) {
                GraphicalNode gn = (GraphicalNode) ge;
                Node p = gn.getNodeRef().getParentBigNodeRef();
                sb.append(gn.getNodeLabel()).append(location(gn)).append(p == null ? "" : "<" + p.getLabel())
                    .append(gn.isExpanded()).append(gn.getStyleSheet() == null ? "" : gn.getStyleSheet().getAllKeysVector());
                for (Enumeration s = gn.getLocalStyles(); s.hasMoreElements();)
                    sb.append(s.nextElement());
            } else if (ge instanceof GraphicalConnection) {
                GraphicalConnection gc = (GraphicalConnection) ge;
                // Connections record their end labels, control points, the first end's connection
                // point and whether they are bidirectional.
                sb.append(gc.getFirstGraphicalNodeRef().getNodeLabel()).append("->").append(gc.getSecondGraphicalNodeRef().getNodeLabel())
                    .append(gc.getControlPointRefs()).append(gc.getFirstNodeConnectionPointPos()).append(gc.getConnectionRef().isBidirectional());
            }
            lines.add(sb.toString());
        }
        java.util.Collections.sort(lines);
        return lines.toString();
    }

    private Point location(GraphicalNode gn) {
        Rectangle r = gn.getBounds(_comp.getDrawingContext());
        // Centre of the bounds, truncated to int; for bounds (40,50) sized 40×20 this gives
        // (60,60).
        return new Point((int) r.getCenterX(), (int) r.getCenterY());
    }

    /** A point on the label of a big node. */
    private Point top(GraphicalNode gn) {
        // Keeps the centre's x and uses a point 6 px below the top edge; a top edge at y=230 gives
        // y=236.
        return new Point(location(gn).x, gn.getBounds(_comp.getDrawingContext()).y + 6);
    }

    private Vector selected() {
        // Copies the default selection into a Vector so tests can compare it with equals, in
        // enumeration order.
        Vector v = new Vector();
        for (Enumeration e = _comp.getSelectedGraphicalEntitys(); e.hasMoreElements();)
            v.add(e.nextElement());
        return v;
    }

    private void mouse(int id, Point p, int mods, int clicks) {
        Point s = new Point(p);
        javax.swing.SwingUtilities.convertPointToScreen(s, _comp);
        // Carries both component and screen coordinates; the button is NOBUTTON for moves, BUTTON3
        // when BUTTON3_DOWN_MASK is set, and otherwise BUTTON1, so releases without a mask still
        // report button 1.
        final MouseEvent me = new MouseEvent(_comp, id, System.currentTimeMillis(), mods, p.x, p.y, s.x, s.y, clicks, false,
                id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : (mods & InputEvent.BUTTON3_DOWN_MASK) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
        onEdt(new Runnable() {
            public void run() {
                _comp.dispatchEvent(me);
            }
        });
    }

    private void click(Point p, int mods, int clicks) {
        // A double-click is one press, release and click with clickCount 2; no single click is
        // sent first.
        mouse(MouseEvent.MOUSE_PRESSED, p, mods | InputEvent.BUTTON1_DOWN_MASK, clicks);
        mouse(MouseEvent.MOUSE_RELEASED, p, mods, clicks);
        mouse(MouseEvent.MOUSE_CLICKED, p, mods, clicks);
    }

    private void drag(Point from, Point to, int mods) {
        mouse(MouseEvent.MOUSE_PRESSED, from, mods | InputEvent.BUTTON1_DOWN_MASK, 1);
        // One intermediate drag at the integer midpoint: (10,10)→(400,110) passes through
        // (205,60).
        mouse(MouseEvent.MOUSE_DRAGGED, new Point((from.x + to.x) / 2, (from.y + to.y) / 2), mods | InputEvent.BUTTON1_DOWN_MASK, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, to, mods | InputEvent.BUTTON1_DOWN_MASK, 1);
        mouse(MouseEvent.MOUSE_RELEASED, to, mods, 1);
    }

    /** A key on the map (or its text editor), handed to the map's CMapListener as the focused component would. */
    private void key(final int code, final int mods, final char c) {
        onEdt(new Runnable() {
            public void run() {
                // The event's source is the text editor while editing, but it always goes to the
                // component's first key listener.
                java.awt.Component to = _comp.isInTextEditMode() ? (java.awt.Component) _comp.getTextEditHandler() : _comp;
                java.awt.event.KeyListener l = _comp.getKeyListeners()[0];
                l.keyPressed(new KeyEvent(to, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mods, code, c));
                // Keys without a character (Delete, Escape, Ctrl-C, Ctrl-V) send only a key press,
                // with no typed event.
                if (c != KeyEvent.CHAR_UNDEFINED)
                    l.keyTyped(new KeyEvent(to, KeyEvent.KEY_TYPED, System.currentTimeMillis(), mods, KeyEvent.VK_UNDEFINED, c));
            }
        });
    }

    private static Vector one(Object a) {
        Vector v = new Vector();
        v.add(a);
        return v;
    }

    private static Vector v(Object a, Object b) {
        Vector v = new Vector();
        v.add(a);
        v.add(b);
        return v;
    }

    /** Replays the undo events of a reply, last to first. */
    private void undo(CMapDSChangedEvt reply) throws Exception {
        // Undo events are replayed last to first, so a step recorded first, such as putting Cloud
        // back into Sky in e4, runs after the later ones.
        for (int i = reply._undoEvents.size() - 1; i >= 0; i--)
            post((CMapEvt) reply._undoEvents.get(i));
    }
}
