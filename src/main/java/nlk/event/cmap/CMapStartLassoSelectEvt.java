package nlk.event.cmap;

import core.base.Module;

/** Starts a lasso at the point. */
public class CMapStartLassoSelectEvt extends CMapLassoSelectEvt {
    public CMapStartLassoSelectEvt(Module m) {
        super(m);
    }
}
