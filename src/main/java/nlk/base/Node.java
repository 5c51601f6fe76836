/*
 * Holds a map node's model: its label, incoming and outgoing connections, resource groups, and its
 * nesting in big nodes. Nesting is kept on both sides, in the parent's child list and the child's
 * parent pointer. Only addNodeToBigNode and removeNodeFromBigNode change them, always together, so
 * a node is in at most one big node's list. A node counts as big just while that list is
 * non-empty.
 */
package nlk.base;

import java.util.Enumeration;
import java.util.Vector;

import nlk.exception.ItemNotFoundXcp;

/** A concept or linking phrase: a label, its connections, resource groups and, for a big node, the nodes within it. */
public abstract class Node extends Entity {
    private static final long serialVersionUID = 1L;

    private String _label = "";
    private ConceptMap _cmap;
    private Vector _incoming = new Vector();
    private Vector _outgoing = new Vector();
    private Vector _resourceGroups = new Vector();
    private Vector _children = new Vector();
    private Node _parentBigNode;

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        _label = label;
    }

    public void setConceptMapRef(ConceptMap cmap) {
        _cmap = cmap;
    }

    public void addIncomingConnectionRef(Connection c) {
        _incoming.add(c);
    }

    public void addOutgoingConnectionRef(Connection c) {
        _outgoing.add(c);
    }

    public void removeConnectionRef(Connection c) {
        // A connection is removed from both lists, since this node may be either its source or its
        // target; only the first occurrence goes from each list.
        _incoming.remove(c);
        _outgoing.remove(c);
    }

    public Enumeration getIncomingConnectionRefs() {
        return _incoming.elements();
    }

    public Enumeration getOutgoingConnectionRefs() {
        return _outgoing.elements();
    }

    public boolean hasIncomingConnections() {
        return !_incoming.isEmpty();
    }

    public boolean hasOutgoingConnections() {
        return !_outgoing.isEmpty();
    }

    public void addResourceGroupRef(ResourceGroup rg) {
        _resourceGroups.add(rg);
    }

    public Enumeration getResourceGroupRefs() {
        return _resourceGroups.elements();
    }

    public boolean hasResourceGroups() {
        return !_resourceGroups.isEmpty();
    }

    public boolean isBigNode() {
        return !_children.isEmpty();
    }

    public Enumeration getNodeWithinBigNodeRefs() {
        return _children.elements();
    }

    /** The big node this node lies in; null at the top level. */
    public Node getParentBigNodeRef() {
        return _parentBigNode;
    }

    /** Moves node into this big node, out of the big node it was in. */
    public void addNodeToBigNode(Node node) {
        // Walking up from this node through its parents rejects a move that would make a cycle,
        // such as putting a big node into its own child.
        for (Node n = this; n != null; n = n._parentBigNode)
            if (n == node)
                throw new IllegalArgumentException("A node cannot go into itself or a node within it");
        // Adding a node that is already here does nothing, so the child list never holds a
        // duplicate.
        if (node._parentBigNode == this)
            return;
        if (node._parentBigNode != null)
            node._parentBigNode._children.remove(node);
        _children.add(node);
        node._parentBigNode = this;
    }

    public void removeNodeFromBigNode(ObjectId childId) throws ItemNotFoundXcp {
        for (int i = 0; i < _children.size(); i++) {
            Node n = (Node) _children.get(i);
            // Children are matched by id, not by reference.
            if (n.getId().equals(childId)) {
                _children.remove(i);
                n._parentBigNode = null;
                return;
            }
        }
        throw new ItemNotFoundXcp("Node " + childId + " is not within " + getId());
    }
}
