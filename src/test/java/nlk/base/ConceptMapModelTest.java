/*
 * Builds concept maps by hand in two layers, and checks three things: a round trip through
 * SerializingObjectFreezer, nesting of big nodes, and style sheets with local text styles. The
 * model layer holds Concept, LinkingPhrase, Connection and ConceptMap; the graphical layer holds
 * GraphicalConceptMap and one graphical rep per node, connection and resource group. node and
 * connect wire both layers and register each rep under _gcm, which later lookups by the container
 * id rely on. JUnit makes a new instance for each test, so each starts from an empty map. _ctx is
 * the DrawingContext used to measure bounds.
 */
package nlk.base;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Vector;

import nlk.exception.ItemNotFoundXcp;

import org.junit.Test;

public class ConceptMapModelTest {
    private final DrawingContext _ctx = new DrawingContext();
    private final ConceptMap _cm = new ConceptMap(new ObjectId());
    private final GraphicalConceptMap _gcm = new GraphicalConceptMap(_cm);

    /**
     * Attaches the node to the map, creates the matching graphical node and places it, then
     * registers it as the node's rep in _gcm.
     */
    private GraphicalNode node(Node n, String label, int x, int y) {
        n.setConceptMapRef(_cm);
        n.setLabel(label);
        GraphicalNode gn;
        if (n instanceof Concept) {
            _cm.addConceptRef((Concept) n);
            gn = new GraphicalConcept((Concept) n);
        } else {
            _cm.addLinkingPhraseRef((LinkingPhrase) n);
            gn = new GraphicalLinkingPhrase((LinkingPhrase) n);
        }
        gn.setX(x);
        gn.setY(y);
        n.addGraphicalRepRef(_gcm, gn);
        return gn;
    }

    /**
     * Links the connection into both ends' outgoing and incoming lists and the map, then gives it
     * a graphical rep ending at the two graphical nodes.
     */
    private GraphicalConnection connect(GraphicalNode a, GraphicalNode b) {
        Connection c = new Connection(a.getNodeRef(), b.getNodeRef(), _cm);
        a.getNodeRef().addOutgoingConnectionRef(c);
        b.getNodeRef().addIncomingConnectionRef(c);
        _cm.addConnectionRef(c);
        GraphicalConnection gc = new GraphicalConnection(c);
        c.addGraphicalRepRef(_gcm, gc);
        gc.setFirstGraphicalNodeRef(a);
        gc.setSecondGraphicalNodeRef(b);
        return gc;
    }

    @Test
    public void mapStoredByTheFreezerComesBackWithItsViewsAndStyles() throws Exception {
        GraphicalNode sun = node(new Concept(), "Sun", 50, 40);
        GraphicalNode gives = node(new LinkingPhrase(), "gives", 150, 40);
        GraphicalNode light = node(new Concept(), "Light", 250, 40);
        connect(sun, gives);
        // The bend point at (200, 80) is checked after loading by a hit at (200, 79).
        connect(gives, light).addControlPointRef(new ExtPoint(200, 80));
        StyleSheet mapStyles = new StyleSheet();
        // The key names concepts only, so the phrase keeps its default font and ends up shorter
        // than "Sun".
        mapStyles.put("nlk.base.graphicalconcept.text.font.size", new Integer(20));
        _gcm.setStyleSheet(mapStyles);
        _gcm.setCanvasWidth(400);
        // Red foreground over characters 0 to 3 of "Light", compared with the loaded copy's local
        // styles.
        light.localStylesAddStyleInfo(TextAttribute.FOREGROUND, new ExtColor(Color.red), 0, 3);
        ResourceLink rl = new ResourceLink(null, "photo", "a photo", "photo.jpg", null, new Vector());
        ResourceGroup rg = new ResourceGroup();
        GraphicalResourceGroup grg = new GraphicalResourceGroup(rg, (GraphicalConcept) sun);
        rg.addGraphicalRepRef(_gcm, grg);
        rg.addResourceLinkRef(rl);
        sun.getNodeRef().addResourceGroupRef(rg);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new SerializingObjectFreezer(bytes).saveObjectAsNew(_cm);
        ConceptMap back = (ConceptMap) new SerializingObjectFreezer(new ByteArrayInputStream(bytes.toByteArray())).loadObject();

        // Sun and Light are the two concepts; the phrase is counted apart.
        assertEquals(2, back.getNumConcepts());
        Concept sun2 = back.getConceptRef(sun.getNodeRef().getId());
        LinkingPhrase gives2 = back.getLinkingPhraseRef(gives.getNodeRef().getId());
        Connection c = (Connection) gives2.getOutgoingConnectionRefs().nextElement();
        assertSame(gives2, c.getFirstNodeRef());
        assertEquals("Light", c.getSecondNodeRef().getLabel());
        ResourceGroup rg2 = (ResourceGroup) sun2.getResourceGroupRefs().nextElement();
        assertEquals("photo", ((ResourceLink) rg2.getResourceLinkRefs().nextElement()).getResourceName());

        GraphicalConceptMap gcm2 = (GraphicalConceptMap) back.getSelectedGraphicalRepRef();
        assertSame(back, gcm2.getConceptMapRef());
        assertEquals(400, gcm2.getCanvasWidth());
        GraphicalNode gsun2 = (GraphicalNode) sun2.getGraphicalRepRef(gcm2.getId());
        assertSame(gcm2.getId(), gsun2.getGraphicalContainerId());
        // the map's styles still reach the concept: a bigger font than the phrase's
        assertTrue(gsun2.getBounds(_ctx).height > ((GraphicalNode) gives2.getGraphicalRepRef(gcm2.getId())).getBounds(_ctx).height);
        GraphicalConnection gc2 = (GraphicalConnection) c.getGraphicalRepRef(gcm2.getId());
        assertTrue(gc2.contains(200, 79, _ctx));
        assertEquals(Collections.list(light.getLocalStyles()),
                     Collections.list(((GraphicalNode) c.getSecondNodeRef().getGraphicalRepRef(gcm2.getId())).getLocalStyles()));
        // Six elements are drawn: three nodes, two connections and the one resource group.
        assertEquals(6, gcm2.getDrawOrderListOfGEs(_ctx, true).size());
    }

    @Test
    public void bigNodesTakeMovedNodesAndRefuseCycles() throws Exception {
        GraphicalNode outer = node(new Concept(), "Outer", 100, 100);
        GraphicalNode inner = node(new Concept(), "Inner", 100, 100);
        GraphicalNode leaf = node(new Concept(), "Leaf", 300, 300);
        Node o = outer.getNodeRef(), i = inner.getNodeRef(), l = leaf.getNodeRef();
        o.addNodeToBigNode(l);
        // Adding Leaf to Inner moves it out of Outer, which then has no children and is no longer
        // a big node.
        i.addNodeToBigNode(l);
        assertSame(i, l.getParentBigNodeRef());
        assertFalse(o.isBigNode());
        o.addNodeToBigNode(i);
        try {
            // Outer contains Inner, which contains Leaf, so putting Outer inside Leaf would close
            // a cycle.
            l.addNodeToBigNode(o);
            fail("a big node went into a node within it");
        } catch (IllegalArgumentException expected) {
        }
        // an expanded big node encloses its children; collapsed, it hides them
        assertTrue(outer.getBounds(_ctx).contains(leaf.getBounds(_ctx)));
        outer.setExpandedStatus(false);
        assertFalse(_gcm.getDrawOrderListOfGEs(_ctx, true).contains(leaf));
        // Collapsed, Outer alone answers a hit just inside its top-left corner.
        assertSame(outer, _gcm.getGraphicalEntityAt(outer.getBounds(_ctx).x + 2, outer.getBounds(_ctx).y + 2, _ctx));
        try {
            // Leaf's parent is Inner, not Outer, so removing it from Outer throws.
            o.removeNodeFromBigNode(l.getId());
            fail("removed a node that is not a child");
        } catch (ItemNotFoundXcp expected) {
        }
        i.removeNodeFromBigNode(l.getId());
        assertNull(l.getParentBigNodeRef());
    }

    @Test
    public void styleSheetsInheritAndLocalStylesReplaceTheirRange() {
        StyleSheet parent = new StyleSheet(), own = new StyleSheet();
        parent.put("k", "p");
        own.setParent(parent);
        assertEquals("p", own.get("k"));
        assertSame(parent, own.getStyleSheetContainingKey("k"));
        // The key lives only in the parent, so removing it from own yields null, and putIfNotThere
        // looks at own's table alone.
        assertNull(own.remove("k"));
        assertTrue(own.putIfNotThere("k", "o"));
        assertFalse(own.putIfNotThere("k", "x"));
        assertEquals("o", own.get("k"));

        GraphicalNode n = node(new Concept(), "Hello", 10, 10);
        n.localStylesAddStyleInfo(TextAttribute.SIZE, new Float(9), 0, 5);
        // The second size over the same range 0..5 replaces the first, so with the bold range only
        // two styles remain.
        n.localStylesAddStyleInfo(TextAttribute.SIZE, new Float(30), 0, 5);
        n.localStylesAddStyleInfo(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 1, 2);
        Vector styles = new Vector(Collections.list(n.getLocalStyles()));
        assertEquals(2, styles.size());
        Rectangle big = n.getBounds(_ctx);
        // The test expects the first listed entry to be the 30-point size, since removing it
        // lowers the height.
        n.localStylesRemoveStyleInfo((String) styles.get(0));
        assertTrue(n.getBounds(_ctx).height < big.height);
        // Setting the saved list again must restore the bounds exactly.
        n.setLocalStyles(styles);
        assertEquals(big, n.getBounds(_ctx));
    }
}
