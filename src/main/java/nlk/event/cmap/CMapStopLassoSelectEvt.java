package nlk.event.cmap;

import core.base.Module;

/** Ends the lasso, selecting what it encloses. */
public class CMapStopLassoSelectEvt extends CMapLassoSelectEvt {
    public CMapStopLassoSelectEvt(Module m) {
        super(m);
    }
}
