package nlk.autolayout;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;

/** A whole map's layout: its nodes and connections, its canvas and the offset (min x, y) to take off. */
public class RestoreInfoCMapLayout {
    private static final int[] STYLES = { 1, 1, 1, 3, 2, 4 };
    private final int _minX, _minY, _canvasWidth, _canvasHeight;
    private final Vector _nodes = new Vector(), _edges = new Vector();

    public RestoreInfoCMapLayout(int minX, int minY, int canvasWidth, int canvasHeight) {
        _minX = minX;
        _minY = minY;
        _canvasWidth = canvasWidth;
        _canvasHeight = canvasHeight;
    }

    /** The map's present layout. */
    public RestoreInfoCMapLayout(GraphicalConceptMap gcmap) {
        this(0, 0, gcmap.getCanvasWidth(), gcmap.getCanvasHeight());
        for (Enumeration e = gcmap.getGraphicalEntityRefs(); e.hasMoreElements();) {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            if (ge instanceof GraphicalNode) {
                GraphicalNode gn = (GraphicalNode) ge;
                add(new RestoreInfoNode(gn, gn.getX(), gn.getY(), gn.isExpanded()));
            } else if (ge instanceof GraphicalConnection) {
                GraphicalConnection gc = (GraphicalConnection) ge;
                Object style = gc.getStyleSheet() == null ? null : gc.getStyleSheet().get("nlk.base.graphicalconnection.line.style");
                int s = style instanceof Integer ? ((Integer) style).intValue() : 1;
                add(new RestoreInfoEdge(gc, s >= 0 && s < STYLES.length ? STYLES[s] : 1, gc.getControlPointRefs()));
            }
        }
    }

    public void add(RestoreInfoNode node) {
        _nodes.add(node);
    }

    public void add(RestoreInfoEdge edge) {
        _edges.add(edge);
    }

    public int getMinX() {
        return _minX;
    }

    public int getMinY() {
        return _minY;
    }

    public int getCanvasWidth() {
        return _canvasWidth;
    }

    public int getCanvasHeight() {
        return _canvasHeight;
    }

    public Enumeration getRestoreInfosNodes() {
        return _nodes.elements();
    }

    public Enumeration getRestoreInfosEdges() {
        return _edges.elements();
    }
}
