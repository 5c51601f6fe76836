package edu.cyverix.ds.graph;

import java.util.Enumeration;
import java.util.Vector;

/** The layout record of an edge: the bend points AutoLayout gives it (java.awt.Point), in order. */
public class heInfo {

    protected Vector _points = new Vector();

    public Enumeration getPoints() {
        return _points.elements();
    }

    void setPoints(Vector points) {
        _points = points;
    }
}
