package nlk.autolayout;

import nlk.base.GraphicalNode;

/** Where a layout puts a node (its centre) and whether it leaves it expanded. */
public class RestoreInfoNode {
    private final GraphicalNode _gNode;
    private final int _x, _y;
    private final boolean _expanded;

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
