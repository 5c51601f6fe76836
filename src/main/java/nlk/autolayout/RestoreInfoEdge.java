package nlk.autolayout;

import edu.cyverix.ds.graph.heInfo;

import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.GraphicalConnection;

/**
 * How a connection is to be drawn: its control points (ExtPoint) with the coordinates they are to
 * get back, and its line style. As a graph edge object it receives the bend points of AutoLayout.
 */
public class RestoreInfoEdge extends heInfo {

    private GraphicalConnection _gConn;
    private int _style;
    private Vector _saved;

    public RestoreInfoEdge() {
    }

    /** Keeps the present coordinates of <code>points</code>, the connection's control points. */
    public RestoreInfoEdge(GraphicalConnection gConn, int style, Vector points) {
        _gConn = gConn;
        _style = style;
        _points = points;
        _saved = new Vector();
        for (Enumeration e = points.elements(); e.hasMoreElements();)
            _saved.addElement(new Point((Point) e.nextElement()));
    }

    public GraphicalConnection getGraphicalConnection() {
        return _gConn;
    }

    /** 2, 3 or 4 for the connection line styles 4, 3 and 5; any other value for style 1. */
    public int getStyle() {
        return _style;
    }

    /** One java.awt.Point per control point, in the same order. */
    public Enumeration getSavedCoordinates() {
        return (_saved != null ? _saved : _points).elements();
    }
}
