package nlk.event.cmap;

import core.base.Module;

/** Moves the selection by the offset. */
public class CMapModifySelectedRelativeLocationEvt extends CMapModifyEntityRelativeLocationEvt {
    public CMapModifySelectedRelativeLocationEvt(Module m) {
        super(m);
    }
}
