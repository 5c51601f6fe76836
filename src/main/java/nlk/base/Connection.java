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

    /** Puts nw in the place of the end node old, in the nodes' connection lists too. */
    public void replaceNodeRef(Node old, Node nw) {
        old.removeConnectionRef(this);
        if (_first == old) {
            _first = nw;
            nw.addOutgoingConnectionRef(this);
        }
        if (_second == old) {
            _second = nw;
            nw.addIncomingConnectionRef(this);
        }
    }

    /** Swaps the ends, in the nodes' connection lists too. */
    public void reverse() {
        _first.removeConnectionRef(this);
        _second.removeConnectionRef(this);
        Node n = _first;
        _first = _second;
        _second = n;
        _first.addOutgoingConnectionRef(this);
        _second.addIncomingConnectionRef(this);
    }

    public boolean isBidirectional() {
        return _bidirectional;
    }

    public void setBidirectional(boolean b) {
        _bidirectional = b;
    }
}
