/*
 * The view of a concept, built on GraphicalNode with its concept.
 */
package nlk.base;

public class GraphicalConcept extends GraphicalNode {
    private static final long serialVersionUID = 1L;

    public GraphicalConcept(Concept c) {
        super(c);
    }
}
