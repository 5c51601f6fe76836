package nlk.event.cmap;

import core.base.Module;

/** A control point was removed. */
public class CMapConnectionCtrlPtRemovedEvt extends CMapEntityCtrlPtModifiedEvt {
    public CMapConnectionCtrlPtRemovedEvt(Module m) {
        super(m);
    }
}
