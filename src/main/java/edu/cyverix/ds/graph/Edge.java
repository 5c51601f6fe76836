package edu.cyverix.ds.graph;

/** A directed edge of a Graph, with the object it carries (may be null). */
public class Edge {

    private Vertex _source, _target;
    private Object _obj;

    Edge(Vertex source, Vertex target, Object obj) {
        _source = source;
        _target = target;
        _obj = obj;
    }

    public Vertex getSource() {
        return _source;
    }

    public Vertex getTarget() {
        return _target;
    }

    public Object getEdgeObject() {
        return _obj;
    }
}
