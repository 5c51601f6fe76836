/*
 * Lays out a small graph with AutoLayout, once top-down and once left-to-right, and checks the
 * boxes and bend points it writes back. The graph has cycles, a two-way pair, a self-link and a
 * lone vertex. momGraph builds a fresh graph for each round. shape fingerprints the graph so the
 * test can show the layout leaves its structure and attached objects untouched. box and points
 * read the coordinates back from the hvInfo and heInfo objects.
 */
package edu.cyverix.ds.graph;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import nlk.autolayout.RestoreInfoEdge;

import org.junit.Test;

public class AutoLayoutTest {

    /** MOM-like: maps 0..2 with "links to" vertices 3..5, a cycle 0-3-1-4-0, 2-5-2, a self-link, a lone map. */
    private static Graph momGraph() {
        Graph g = new Graph("mom", 0);
        // Vertices 0 to 2 get boxes 80, 90 and 100 wide and 30 high. Vertex 6 gets 80 + 10 * 6 =
        // 140 wide and 19 high. Vertices 3 to 5 get 45 by 19 and flag byte 1.
        for (int i = 0; i < 7; i++)
            g.addVertex(i, new hvInfo("v" + i, i < 3 || i == 6 ? 80 + 10 * i : 45, i < 3 ? 30 : 19, 0, 0, "v" + i),
                (byte) (i >= 3 && i < 6 ? 1 : 0));
        int[][] e = { { 0, 3 }, { 3, 1 }, { 3, 2 }, { 1, 4 }, { 4, 0 }, { 2, 5 }, { 5, 2 }, { 6, 6 }, { 0, 2 } };
        for (int k = 0; k < e.length; k++)
            g.addEdge(e[k][0], e[k][1], k == 0 ? null : new RestoreInfoEdge());
        return g;
    }

    /**
     * Records vertex order, ids, flags and the identity of each attached object, then each edge's
     * ends and edge object, so replacing or adding any of them changes the string.
     */
    private static String shape(Graph g) {
        StringBuffer sb = new StringBuffer();
        for (Vertex v = g.getFirstVertex(); v != null; v = v.getNextVertex())
            sb.append(v.getId()).append(':').append(v.getFlags()).append(':').append(System.identityHashCode(v.getObject())).append(' ');
        for (Enumeration en = g.getEnumerationEdges(); en.hasMoreElements();) {
            Edge ed = (Edge) en.nextElement();
            sb.append(ed.getSource().getId()).append('>').append(ed.getTarget().getId()).append(System.identityHashCode(ed.getEdgeObject())).append(' ');
        }
        return sb.toString();
    }

    private static Rectangle box(Graph g, int id) {
        hvInfo h = (hvInfo) g.getVertex(id).getObject();
        return new Rectangle(h.getX(), h.getY(), h.getWidth(), h.getHeight());
    }

    private static List points(Graph g, int s, int t) {
        return Collections.list(((heInfo) g.getEdge(s, t).getEdgeObject()).getPoints());
    }

    @Test(timeout = 10000)
    public void cyclesAndSelfLinksAreLaidOutWithBoxesApartAndTheGraphUnchanged() {
        for (int horiz = 0; horiz < 2; horiz++) {
            Graph g = momGraph();
            String before = shape(g);
            AutolayoutParameters p = new AutolayoutParameters();
            p._horizHierarchy = horiz == 1;
            AutoLayout al = new AutoLayout(g, p);
            // The layout runs inside the constructor, which must leave this fingerprint as it was.
            assertEquals(before, shape(g));
            for (int a = 0; a < 7; a++) {
                Rectangle ra = box(g, a);
                assertTrue(ra.x >= 0 && ra.y >= 0 && ra.x + ra.width <= al.getMaxX() && ra.y + ra.height <= al.getMaxY());
                for (int b = a + 1; b < 7; b++) {
                    Rectangle rb = box(g, b);
                    // This is negative when the projections overlap: boxes spanning x 0..80 and
                    // 100..145 give 100 - 80 = 20, which passes only if gapY is at least 30.
                    int gapX = Math.max(ra.x, rb.x) - Math.min(ra.x + ra.width, rb.x + rb.width);
                    int gapY = Math.max(ra.y, rb.y) - Math.min(ra.y + ra.height, rb.y + rb.height);
                    assertTrue(a + "/" + b, gapX >= 30 || gapY >= 30);
                }
            }
            // the map comes one layer before its "links to" vertex: below it, or right of it
            Rectangle r0 = box(g, 0), r3 = box(g, 3);
            assertTrue(horiz == 1 ? r3.x >= r0.x + r0.width + 30 : r3.y >= r0.y + r0.height + 30);
            // the edge 0->2 passes the layer of 3 through a bend point beside the box of 3
            List bp = points(g, 0, 2);
            assertEquals(1, bp.size());
            Point q = (Point) bp.get(0);
            assertFalse(r3.contains(q));
            // The bend point lies within box 3's extent along the layer axis, so it sits in 3's
            // layer.
            assertTrue(horiz == 1 ? q.x >= r3.x && q.x <= r3.x + r3.width : q.y >= r3.y && q.y <= r3.y + r3.height);
            // of the two edges between 2 and 5, the one turned round bends aside; 5 -> 2 is drawn back
            assertEquals(0, points(g, 2, 5).size());
            assertEquals(1, points(g, 5, 2).size());
            // the self-link loops out of its box and back
            List loop = points(g, 6, 6);
            assertEquals(2, loop.size());
            for (int k = 0; k < 2; k++)
                assertFalse(box(g, 6).contains((Point) loop.get(k)));
        }
    }
}
