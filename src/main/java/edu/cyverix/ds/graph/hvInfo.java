package edu.cyverix.ds.graph;

/**
 * The layout record of a vertex: its object, the box size the layout uses and the top-left corner
 * AutoLayout gives it.
 */
public class hvInfo {

    private Object _obj;
    private int _w, _h;
    private String _label;
    int _x, _y;

    /** The box is <code>viewW</code> x <code>viewH</code>; the default size is not used. */
    public hvInfo(Object obj, int viewW, int viewH, int defaultW, int defaultH, String label) {
        _obj = obj;
        _w = viewW;
        _h = viewH;
        _label = label;
    }

    public Object getObject() {
        return _obj;
    }

    public void setObject(Object obj) {
        _obj = obj;
    }

    public int getX() {
        return _x;
    }

    public int getY() {
        return _y;
    }

    public int getWidth() {
        return _w;
    }

    public int getHeight() {
        return _h;
    }

    public String toString() {
        return _label + " (" + _x + "," + _y + " " + _w + "x" + _h + ")";
    }
}
