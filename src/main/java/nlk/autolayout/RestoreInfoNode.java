package nlk.autolayout;

import nlk.base.GraphicalNode;

/** Where a node is to be placed, and whether it is to be expanded. */
public class RestoreInfoNode {

    private GraphicalNode _gNode;
    private int _x, _y;
    private boolean _expanded;

    public RestoreInfoNode(GraphicalNode gNode, int x, int y, boolean expanded) {
        _gNode = gNode;
        _x = x;
        _y = y;
        _expanded = expanded;
    }

    public GraphicalNode getGNode() {
        return _gNode;
    }

    public int getX() {
        return _x;
    }

    public int getY() {
        return _y;
    }

    public boolean getExpanded() {
        return _expanded;
    }
}
