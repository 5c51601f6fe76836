package nlk.base;

/** A directed link from a first node to a second one; the nodes list it through their own add*ConnectionRef. */
public class Connection extends Entity {
    private static final long serialVersionUID = 1L;

    private Node _first;
    private Node _second;
    private ConceptMap _cmap;
    private boolean _bidirectional;

    public Connection(Node from, Node to, ConceptMap cmap) {
        _first = from;
        _second = to;
        _cmap = cmap;
    }

    public Node getFirstNodeRef() {
        return _first;
    }

    public Node getSecondNodeRef() {
        return _second;
    }

    public boolean isBidirectional() {
        return _bidirectional;
    }

    public void setBidirectional(boolean b) {
        _bidirectional = b;
    }
}
