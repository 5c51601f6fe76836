/*
 * A node kind with no data beyond Node's.
 */
package nlk.base;

public class LinkingPhrase extends Node {
    private static final long serialVersionUID = 1L;
}
