package nlk.event.cmap;

import core.base.Module;

/** Extends the lasso to the point. */
public class CMapUpdateLassoSelectEvt extends CMapLassoSelectEvt {
    public CMapUpdateLassoSelectEvt(Module m) {
        super(m);
    }
}
