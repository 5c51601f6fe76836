package nlk.event.cmap;

import core.base.Module;
import java.awt.Point;

/** Starts drawing a new connection from _ge. */
public class CMapStartNewConnectionEvt extends CMapEvt {
    public Point _pt;
    public int _iEnd;

    public CMapStartNewConnectionEvt() {
    }

    public CMapStartNewConnectionEvt(Module m) {
        super(m);
    }
}
