package nlk.event.cmap;

import core.base.Module;

/** Ends drawing the new connection. */
public class CMapStopNewConnectionEvt extends CMapEvt {
    public CMapStopNewConnectionEvt() {
    }

    public CMapStopNewConnectionEvt(Module m) {
        super(m);
    }
}
