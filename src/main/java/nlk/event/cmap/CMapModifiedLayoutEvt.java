package nlk.event.cmap;

import core.base.Module;

/** The layout of the map was changed. */
public class CMapModifiedLayoutEvt extends CMapDSChangedEvt {
    public CMapModifyLayoutEvt _modifyLayoutRequestingEvt;

    public CMapModifiedLayoutEvt(Module m) {
        super(m);
    }
}
