package nlk.event.cmap;

import core.base.Module;

/** Ends the rubber band at the point, selecting what it encloses. */
public class CMapStopDragSelectEvt extends CMapDragSelectEvt {
    public CMapStopDragSelectEvt(Module m) {
        super(m);
    }
}
