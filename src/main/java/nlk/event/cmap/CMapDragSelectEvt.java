/*
 * Base of the rubber-band start, update and stop events, each carrying one point.
 */
package nlk.event.cmap;

import core.base.Module;

/** Rubber-band selection. */
public class CMapDragSelectEvt extends CMapEvt {
    /**
     * Point coordinates as ints, 0 unless set.
     */
    public int _x;
    public int _y;

    public CMapDragSelectEvt() {
    }

    public CMapDragSelectEvt(Module m) {
        super(m);
    }
}
