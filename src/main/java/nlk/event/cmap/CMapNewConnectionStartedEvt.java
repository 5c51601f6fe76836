package nlk.event.cmap;

import core.base.Module;

/** A new connection is being drawn. */
public class CMapNewConnectionStartedEvt extends CMapEvt {
    public CMapNewConnectionStartedEvt(Module m) {
        super(m);
    }
}
