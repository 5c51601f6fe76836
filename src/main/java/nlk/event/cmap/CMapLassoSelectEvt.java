/*
 * Base of the lasso start, update and stop events, each carrying one point.
 */
package nlk.event.cmap;

import core.base.Module;

/** Lasso selection. */
public class CMapLassoSelectEvt extends CMapEvt {
    /**
     * Int coordinates, 0 unless set.
     */
    public int _x;
    public int _y;

    public CMapLassoSelectEvt() {
    }

    public CMapLassoSelectEvt(Module m) {
        super(m);
    }
}
