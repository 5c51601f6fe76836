package nlk.event.cmap;

import core.base.Module;

/** Moves the entity to the point. */
public class CMapModifyEntityLocationEvt extends CMapEvt {
    public int _x;
    public int _y;

    public CMapModifyEntityLocationEvt() {
    }

    public CMapModifyEntityLocationEvt(Module m) {
        super(m);
    }
}
