package nlk.autolayout;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A layout of a whole map, to apply or to restore: its nodes (RestoreInfoNode), connections
 * (RestoreInfoEdge), the least x and y (taken off every coordinate when applied) and canvas size.
 */
public class RestoreInfoCMapLayout {

    private Vector _nodes, _edges;
    private int _minX, _minY, _canvasW, _canvasH;

    public RestoreInfoCMapLayout(Vector nodes, Vector edges, int minX, int minY, int canvasW, int canvasH) {
        _nodes = nodes;
        _edges = edges;
        _minX = minX;
        _minY = minY;
        _canvasW = canvasW;
        _canvasH = canvasH;
    }

    public Enumeration getRestoreInfosNodes() {
        return _nodes.elements();
    }

    public Enumeration getRestoreInfosEdges() {
        return _edges.elements();
    }

    public int getMinX() {
        return _minX;
    }

    public int getMinY() {
        return _minY;
    }

    public int getCanvasWidth() {
        return _canvasW;
    }

    public int getCanvasHeight() {
        return _canvasH;
    }
}
