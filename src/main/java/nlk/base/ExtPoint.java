package nlk.base;

import java.awt.Point;

/** A point of a map, such as a control point of a connection. */
public class ExtPoint extends Point {
    private static final long serialVersionUID = 1L;

    public ExtPoint(int x, int y) {
        super(x, y);
    }
}
