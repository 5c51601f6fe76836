package nlk.event.cmap;

import core.base.Module;
import java.awt.Point;

/** Draws the new connection to the point. */
public class CMapUpdateNewConnectionEvt extends CMapEvt {
    public Point _pt;

    public CMapUpdateNewConnectionEvt() {
    }

    public CMapUpdateNewConnectionEvt(Module m) {
        super(m);
    }
}
