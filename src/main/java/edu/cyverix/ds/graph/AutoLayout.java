package edu.cyverix.ds.graph;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * A layered layout of a Graph, done by the constructor. Edges closing a cycle are turned round
 * (only here, the graph is not changed), every vertex gets a layer below all its predecessors,
 * edges longer than one layer pass through dummy slots, the order within layers follows the
 * barycentres of the neighbours, and boxes are pulled towards their neighbours while kept the
 * least spacing apart. Vertices without edges come last, in rows. A self-link loops out of the top
 * of its box into its right side; a second edge between the same two boxes bends aside. Layers run
 * top to bottom, or left to right with <code>_horizHierarchy</code>. The result: x,y (top-left) of every hvInfo, and the
 * bend points of every edge whose object is an heInfo, all at 0 or more.
 */
public class AutoLayout {

    private static final int SWEEPS = 8;

    private int _maxX, _maxY;

    // Nodes: the vertices in graph order, then the dummy slots. Along = within a layer.
    private ArrayList _along = new ArrayList(), _nodeLayer = new ArrayList();
    private ArrayList _up = new ArrayList(), _down = new ArrayList();
    private ArrayList[] _layers;
    private double[] _pos;
    private int[] _index;
    private int _spAlong, _spAcross;

    public AutoLayout(Graph g, AutolayoutParameters p) {
        boolean horiz = p._horizHierarchy;
        _spAlong = horiz ? p._minSpacingY : p._minSpacingX;
        _spAcross = horiz ? p._minSpacingX : p._minSpacingY;
        int n = g.getNumVertices();
        hvInfo[] hv = new hvInfo[n];
        IdentityHashMap index = new IdentityHashMap();
        int i = 0;
        for (Vertex v = g.getFirstVertex(); v != null; v = v.getNextVertex(), i++) {
            index.put(v, new Integer(i));
            hv[i] = v.getObject() instanceof hvInfo ? (hvInfo) v.getObject() : null;
            _along.add(new Integer(hv[i] == null ? 0 : horiz ? hv[i].getHeight() : hv[i].getWidth()));
            _up.add(new ArrayList());
            _down.add(new ArrayList());
        }
        ArrayList edges = new ArrayList();
        for (Enumeration e = g.getEnumerationEdges(); e.hasMoreElements();)
            edges.add(e.nextElement());
        int m = edges.size();
        int[] src = new int[m], tgt = new int[m];
        ArrayList[] out = new ArrayList[n];
        for (i = 0; i < n; i++)
            out[i] = new ArrayList();
        for (i = 0; i < m; i++) {
            Edge ed = (Edge) edges.get(i);
            src[i] = ((Integer) index.get(ed.getSource())).intValue();
            tgt[i] = ((Integer) index.get(ed.getTarget())).intValue();
            if (src[i] != tgt[i])
                out[src[i]].add(new Integer(i));
        }
        boolean[] rev = reversedEdges(n, out, tgt);

        // layers: longest path from the sources, in topological order
        int[] layer = new int[n], inDeg = new int[n];
        boolean[] linked = new boolean[n];
        for (i = 0; i < m; i++)
            if (src[i] != tgt[i]) {
                inDeg[rev[i] ? src[i] : tgt[i]]++;
                linked[src[i]] = linked[tgt[i]] = true;
            }
        ArrayList[] dagOut = new ArrayList[n];
        for (i = 0; i < n; i++)
            dagOut[i] = new ArrayList();
        for (i = 0; i < m; i++)
            if (src[i] != tgt[i])
                dagOut[rev[i] ? tgt[i] : src[i]].add(new Integer(rev[i] ? src[i] : tgt[i]));
        int[] queue = new int[n];
        int qh = 0, qt = 0, maxLayer = -1;
        for (i = 0; i < n; i++)
            if (inDeg[i] == 0)
                queue[qt++] = i;
        while (qh < qt) {
            int v = queue[qh++];
            if (linked[v])
                maxLayer = Math.max(maxLayer, layer[v]);
            for (int k = 0; k < dagOut[v].size(); k++) {
                int t = ((Integer) dagOut[v].get(k)).intValue();
                layer[t] = Math.max(layer[t], layer[v] + 1);
                if (--inDeg[t] == 0)
                    queue[qt++] = t;
            }
        }
        // vertices without edges: rows after the last layer
        int widest = 1, isolated = 0;
        int[] count = new int[maxLayer + 2];
        for (i = 0; i < n; i++)
            if (linked[i])
                widest = Math.max(widest, ++count[layer[i]]);
            else
                isolated++;
        int perRow = Math.max(widest, (int) Math.ceil(Math.sqrt(isolated)));
        int rows = (isolated + perRow - 1) / perRow;
        for (i = 0, isolated = 0; i < n; i++) {
            if (!linked[i])
                layer[i] = maxLayer + 1 + isolated++ / perRow;
            _nodeLayer.add(new Integer(layer[i]));
        }
        int nLayers = maxLayer + 1 + rows;

        // chains of nodes, one per edge (self-links and edges in no chain aside)
        int[][] chain = new int[m][];
        for (i = 0; i < m; i++) {
            if (src[i] == tgt[i])
                continue;
            int a = rev[i] ? tgt[i] : src[i], b = rev[i] ? src[i] : tgt[i];
            chain[i] = new int[layer[b] - layer[a] + 1];
            chain[i][0] = a;
            for (int k = 1; k < chain[i].length - 1; k++) {
                chain[i][k] = _along.size();
                _along.add(new Integer(0));
                _nodeLayer.add(new Integer(layer[a] + k));
                _up.add(new ArrayList());
                _down.add(new ArrayList());
            }
            chain[i][chain[i].length - 1] = b;
            for (int k = 1; k < chain[i].length; k++) {
                ((ArrayList) _down.get(chain[i][k - 1])).add(new Integer(chain[i][k]));
                ((ArrayList) _up.get(chain[i][k])).add(new Integer(chain[i][k - 1]));
            }
        }
        _layers = new ArrayList[nLayers];
        for (i = 0; i < nLayers; i++)
            _layers[i] = new ArrayList();
        _index = new int[_along.size()];
        for (i = 0; i < _along.size(); i++) {
            _index[i] = _layers[nodeLayer(i)].size();
            _layers[nodeLayer(i)].add(new Integer(i));
        }
        _pos = new double[_along.size()];

        for (int s = 0; s < SWEEPS; s++)
            for (int l = 0; l < nLayers; l++)
                order(s % 2 == 0 ? l : nLayers - 1 - l, s % 2 == 0);
        for (int l = 0; l < nLayers; l++)
            place(l, null);
        for (int s = 0; s < SWEEPS; s++)
            for (int l = 0; l < nLayers; l++) {
                boolean down = s % 2 == 0;
                place(down ? l : nLayers - 1 - l, down ? _up : _down);
            }
        for (int l = 0; l < nLayers; l++)
            place(l, null);

        // across the layers
        int[] top = new int[nLayers + 1], thick = new int[nLayers];
        for (i = 0; i < n; i++)
            if (hv[i] != null)
                thick[layer[i]] = Math.max(thick[layer[i]], horiz ? hv[i].getWidth() : hv[i].getHeight());
        for (int l = 0; l < nLayers; l++)
            top[l + 1] = top[l] + thick[l] + _spAcross;

        // results, then shifted so that nothing lies below 0
        int[][] box = new int[n][];
        for (i = 0; i < n; i++) {
            int w = hv[i] == null ? 0 : hv[i].getWidth(), h = hv[i] == null ? 0 : hv[i].getHeight();
            int a = (int) _pos[i], b = top[layer[i]] + (thick[layer[i]] - (horiz ? w : h)) / 2;
            box[i] = horiz ? new int[] { b, a, w, h } : new int[] { a, b, w, h };
        }
        Vector[] pts = new Vector[m];
        HashSet pairs = new HashSet();
        for (i = 0; i < m; i++) {
            pts[i] = new Vector();
            if (chain[i] == null) {
                int[] bx = box[src[i]];
                pts[i].add(new Point(bx[0] + bx[2] / 2, bx[1] - _spAcross / 2));
                pts[i].add(new Point(bx[0] + bx[2] + _spAlong / 2, bx[1] + bx[3] / 2));
                continue;
            }
            int[] c = chain[i];
            for (int k = 1; k < c.length - 1; k++)
                pts[i].add(point(horiz, (int) _pos[c[k]], top[layer[c[0]] + k] + thick[layer[c[0]] + k] / 2));
            // a second edge between the same two boxes bends aside
            int a = c[0], b = c[c.length - 1], dup = 0;
            while (c.length == 2 && !pairs.add(a + "," + b + "," + dup))
                dup++;
            if (dup > 0) {
                int mid = (int) ((_pos[a] + _along(a) / 2 + _pos[b] + _along(b) / 2) / 2);
                int off = (dup + 1) / 2 * _spAlong * (dup % 2 == 0 ? -1 : 1);
                pts[i].add(point(horiz, mid + off, (top[layer[a]] + thick[layer[a]] + top[layer[b]]) / 2));
            }
            if (rev[i])
                java.util.Collections.reverse(pts[i]);
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        for (i = 0; i < n; i++) {
            minX = Math.min(minX, box[i][0]);
            minY = Math.min(minY, box[i][1]);
        }
        for (i = 0; i < m; i++)
            for (int k = 0; k < pts[i].size(); k++) {
                Point pt = (Point) pts[i].get(k);
                minX = Math.min(minX, pt.x);
                minY = Math.min(minY, pt.y);
            }
        for (i = 0; i < n; i++) {
            if (hv[i] == null)
                continue;
            hv[i]._x = box[i][0] - minX;
            hv[i]._y = box[i][1] - minY;
            _maxX = Math.max(_maxX, hv[i]._x + box[i][2]);
            _maxY = Math.max(_maxY, hv[i]._y + box[i][3]);
        }
        for (i = 0; i < m; i++) {
            for (int k = 0; k < pts[i].size(); k++) {
                Point pt = (Point) pts[i].get(k);
                pt.translate(-minX, -minY);
                _maxX = Math.max(_maxX, pt.x);
                _maxY = Math.max(_maxY, pt.y);
            }
            Object eo = ((Edge) edges.get(i)).getEdgeObject();
            if (eo instanceof heInfo)
                ((heInfo) eo).setPoints(pts[i]);
        }
        if (p._verbose)
            System.out.println("AutoLayout " + g.getName() + ": " + n + " vertices, " + m + " edges, " + nLayers
                + " layers, " + (_along.size() - n) + " dummies, size " + _maxX + "x" + _maxY);
    }

    public int getMaxX() {
        return _maxX;
    }

    public int getMaxY() {
        return _maxY;
    }

    /** Marks the edges that close a cycle, found by a depth-first walk in vertex order. */
    private static boolean[] reversedEdges(int n, ArrayList[] out, int[] tgt) {
        boolean[] rev = new boolean[tgt.length];
        int[] state = new int[n], next = new int[n], stack = new int[n];
        for (int r = 0; r < n; r++) {
            if (state[r] != 0)
                continue;
            int sp = 0;
            stack[sp++] = r;
            state[r] = 1;
            while (sp > 0) {
                int v = stack[sp - 1];
                if (next[v] < out[v].size()) {
                    int e = ((Integer) out[v].get(next[v]++)).intValue();
                    if (state[tgt[e]] == 1)
                        rev[e] = true;
                    else if (state[tgt[e]] == 0) {
                        state[tgt[e]] = 1;
                        stack[sp++] = tgt[e];
                    }
                } else {
                    state[v] = 2;
                    sp--;
                }
            }
        }
        return rev;
    }

    private static Point point(boolean horiz, int along, int across) {
        return horiz ? new Point(across, along) : new Point(along, across);
    }

    private int _along(int v) {
        return ((Integer) _along.get(v)).intValue();
    }

    private int nodeLayer(int v) {
        return ((Integer) _nodeLayer.get(v)).intValue();
    }

    /** Mean index in its layer (or centre) of the neighbours of v in the list, NaN without any. */
    private double mean(int v, ArrayList nb, boolean byIndex) {
        ArrayList l = (ArrayList) nb.get(v);
        if (l.isEmpty())
            return Double.NaN;
        double sum = 0;
        for (int k = 0; k < l.size(); k++) {
            int u = ((Integer) l.get(k)).intValue();
            sum += byIndex ? _index[u] : _pos[u] + _along(u) / 2.0;
        }
        return sum / l.size();
    }

    /** Sorts a layer by the barycentres of the neighbours above (down) or below; others stay. */
    private void order(int l, boolean down) {
        final ArrayList layer = _layers[l];
        final double[] key = new double[layer.size()];
        Integer[] vs = (Integer[]) layer.toArray(new Integer[0]);
        for (int k = 0; k < vs.length; k++) {
            double b = mean(vs[k].intValue(), down ? _up : _down, true);
            key[k] = Double.isNaN(b) ? k : b;
        }
        Integer[] idx = new Integer[vs.length];
        for (int k = 0; k < idx.length; k++)
            idx[k] = new Integer(k);
        Arrays.sort(idx, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(key[((Integer) a).intValue()], key[((Integer) b).intValue()]);
            }
        });
        layer.clear();
        for (int k = 0; k < idx.length; k++) {
            layer.add(vs[idx[k].intValue()]);
            _index[vs[idx[k].intValue()].intValue()] = k;
        }
    }

    /**
     * Places a layer's boxes (left edges in _pos) as near as the order and spacing allow to the
     * centres of their neighbours in <code>nb</code> (nearest in the least-squares sense, by
     * pooling adjacent violators); with nb null, only pushes them apart and rounds.
     */
    private void place(int l, ArrayList nb) {
        ArrayList layer = _layers[l];
        int c = layer.size();
        double[] val = new double[c], gap = new double[c];
        int[] cnt = new int[c];
        int top = 0;
        for (int k = 0; k < c; k++) {
            int v = ((Integer) layer.get(k)).intValue();
            if (nb == null) {
                int prev = k == 0 ? Integer.MIN_VALUE : ((Integer) layer.get(k - 1)).intValue();
                _pos[v] = k == 0 ? Math.round(_pos[v])
                    : Math.max(Math.round(_pos[v]), _pos[prev] + _along(prev) + _spAlong);
                continue;
            }
            double want = mean(v, nb, false);
            gap[k] = k == 0 ? 0 : gap[k - 1] + _along(((Integer) layer.get(k - 1)).intValue()) + _spAlong;
            val[top] = (Double.isNaN(want) ? _pos[v] : want - _along(v) / 2.0) - gap[k];
            cnt[top++] = 1;
            while (top > 1 && val[top - 2] > val[top - 1]) {
                val[top - 2] = (val[top - 2] * cnt[top - 2] + val[top - 1] * cnt[top - 1]) / (cnt[top - 2] + cnt[top - 1]);
                cnt[top - 2] += cnt[top - 1];
                top--;
            }
        }
        if (nb == null)
            return;
        for (int b = 0, k = 0; b < top; b++)
            for (int j = 0; j < cnt[b]; j++, k++)
                _pos[((Integer) layer.get(k)).intValue()] = val[b] + gap[k];
    }
}
