package nlk.event.cmap;

import core.base.Module;

/** Drags the rubber band to the point. */
public class CMapUpdateDragSelectEvt extends CMapDragSelectEvt {
    public CMapUpdateDragSelectEvt(Module m) {
        super(m);
    }
}
