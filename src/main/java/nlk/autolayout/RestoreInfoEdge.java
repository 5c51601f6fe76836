package nlk.autolayout;

import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

import edu.cyverix.ds.graph.heInfo;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConnection;

/**
 * The layout of a connection: its layout edge style (1 straight, 2 polyline, 3 curved, 4
 * right-angled) and its bend points (getPoints, ExtPoint) with their coordinates saved apart, as
 * AutoLayout gives them to an edge object.
 */
public class RestoreInfoEdge extends heInfo {
    private GraphicalConnection _gConn;
    private int _style;
    private Vector _saved = new Vector();

    public RestoreInfoEdge() {
    }

    public RestoreInfoEdge(GraphicalConnection gConn, int style, Vector points) {
        _gConn = gConn;
        _style = style;
        for (Enumeration e = points.elements(); e.hasMoreElements();) {
            Point p = (Point) e.nextElement();
            _points.add(new ExtPoint(p.x, p.y));
            _saved.add(new Point(p));
        }
    }

    public GraphicalConnection getGraphicalConnection() {
        return _gConn;
    }

    public int getStyle() {
        return _style;
    }

    public Enumeration getSavedCoordinates() {
        return _saved.elements();
    }
}
