package nlk.event.cmap;

import core.base.Module;

/** A connection was added. */
public class CMapConnectionAddedEvt extends CMapEntityAddedEvt {
    public CMapConnectionAddedEvt(Module m) {
        super(m);
    }
}
