/*
 * Keeps a node's resource links in the order they were added, along with the node they belong to.
 */
package nlk.base;

import java.util.Enumeration;
import java.util.Vector;

/** The resource links attached to one node. */
public class ResourceGroup extends Entity {
    private static final long serialVersionUID = 1L;

    private Node _node;
    private Vector _links = new Vector();

    public void setNodeRef(Node node) {
        _node = node;
    }

    public void addResourceLinkRef(ResourceLink rl) {
        _links.add(rl);
    }

    public Enumeration getResourceLinkRefs() {
        return _links.elements();
    }

    /**
     * The same list as getResourceLinkRefs, enumerated the same way.
     */
    public Enumeration getAllResourceLinkRefs() {
        return _links.elements();
    }
}
