package nlk.event.cmap;

import core.base.Module;

/** Starts a rubber band at the point. */
public class CMapStartDragSelectEvt extends CMapDragSelectEvt {
    public CMapStartDragSelectEvt() {
    }

    public CMapStartDragSelectEvt(Module m) {
        super(m);
    }
}
