package edu.cyverix.ds.graph;

import java.util.Vector;

/** A vertex of a Graph: an id, an object, flags, its out-edges and in-degree. */
public class Vertex {

    private int _id;
    private Object _obj;
    private byte _flags;
    Vertex _next;
    Vector _out = new Vector();
    int _inDegree;

    Vertex(int id, Object obj, byte flags) {
        _id = id;
        _obj = obj;
        _flags = flags;
    }

    public int getId() {
        return _id;
    }

    public Object getObject() {
        return _obj;
    }

    public byte getFlags() {
        return _flags;
    }

    public void setFlags(byte flags) {
        _flags = flags;
    }

    public int getInDegree() {
        return _inDegree;
    }

    public int getOutDegree() {
        return _out.size();
    }

    /** The next vertex in insertion order, or null. */
    public Vertex getNextVertex() {
        return _next;
    }

    /** The first out-edge added, or null. */
    public Edge getFirstEdgeOut() {
        return _out.isEmpty() ? null : (Edge) _out.firstElement();
    }
}
