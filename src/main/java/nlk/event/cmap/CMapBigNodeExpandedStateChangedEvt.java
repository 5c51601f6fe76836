package nlk.event.cmap;

import core.base.Module;

/** A big node was expanded or collapsed. */
public class CMapBigNodeExpandedStateChangedEvt extends CMapDSChangedEvt {
    public boolean _bRequiresPerms;

    public CMapBigNodeExpandedStateChangedEvt(Module m) {
        super(m);
    }
}
