/*
 * Shows a linking phrase with a node's view, unchanged.
 */
package nlk.base;

public class GraphicalLinkingPhrase extends GraphicalNode {
    private static final long serialVersionUID = 1L;

    public GraphicalLinkingPhrase(LinkingPhrase lp) {
        super(lp);
    }
}
