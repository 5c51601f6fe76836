/*
 * A node of the logical map, adding nothing to Node.
 */
package nlk.base;

public class Concept extends Node {
    private static final long serialVersionUID = 1L;
}
