/*
 * Keeps vertices in a Hashtable keyed by their Integer id for lookup, and also chains them through
 * _first, _last and each vertex's _next so that a walk from getFirstVertex sees them in the order
 * they were added. Each edge is stored twice: in the graph-wide _edges Vector (insertion order,
 * enumerated by getEnumerationEdges) and in its source vertex's _out list. addEdge also bumps the
 * target's in-degree counter.
 */
package edu.cyverix.ds.graph;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A directed graph of vertices known by int ids. Vertices and edges keep their insertion order.
 */
public class Graph {

    private String _name;
    private Hashtable _vertices = new Hashtable();
    private Vertex _first, _last;
    private Vector _edges = new Vector();

    /** <code>n</code> is a size hint, not used. */
    public Graph(String name, int n) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public int getNumVertices() {
        return _vertices.size();
    }

    public Vertex getFirstVertex() {
        return _first;
    }

    public Vertex getVertex(int id) {
        return (Vertex) _vertices.get(new Integer(id));
    }

    public void addVertex(int id, Object obj) {
        addVertex(id, obj, (byte) 0);
    }

    public void addVertex(int id, Object obj, byte flags) {
        Vertex v = new Vertex(id, obj, flags);
        _vertices.put(new Integer(id), v);
        // An empty graph has no last vertex, so the new vertex becomes the head; otherwise it is
        // linked after the current tail.
        if (_last == null)
            _first = v;
        else
            _last._next = v;
        _last = v;
    }

    /** The edge from <code>srcId</code> to <code>tgtId</code>, or null. */
    public Edge getEdge(int srcId, int tgtId) {
        // An unknown srcId makes getVertex return null and this throws NullPointerException; among
        // parallel edges the earliest added wins.
        for (Enumeration e = getVertex(srcId)._out.elements(); e.hasMoreElements();) {
            Edge ed = (Edge) e.nextElement();
            if (ed.getTarget().getId() == tgtId)
                return ed;
        }
        return null;
    }

    public void addEdge(int srcId, int tgtId, Object edgeObj) {
        // Both ids must already be vertices; otherwise getVertex yields null and a dereference
        // below throws NullPointerException.
        Vertex s = getVertex(srcId), t = getVertex(tgtId);
        Edge ed = new Edge(s, t, edgeObj);
        s._out.addElement(ed);
        // In-degree is a stored counter, whereas out-degree is read from the size of _out.
        t._inDegree++;
        _edges.addElement(ed);
    }

    public Enumeration getEnumerationEdges() {
        return _edges.elements();
    }

    public void dump() {
        System.out.println("Graph " + _name + ": " + getNumVertices() + " vertices, " + _edges.size() + " edges");
        // Walks the insertion chain, printing each vertex's id, flags and object, then its
        // out-targets in edge order.
        for (Vertex v = _first; v != null; v = v._next) {
            StringBuffer sb = new StringBuffer("  ").append(v.getId()).append(" [").append(v.getFlags())
                .append("] ").append(v.getObject()).append(" ->");
            for (Enumeration e = v._out.elements(); e.hasMoreElements();)
                sb.append(' ').append(((Edge) e.nextElement()).getTarget().getId());
            System.out.println(sb);
        }
    }
}
