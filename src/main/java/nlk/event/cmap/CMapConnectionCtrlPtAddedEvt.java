package nlk.event.cmap;

import core.base.Module;

/** A control point was added. */
public class CMapConnectionCtrlPtAddedEvt extends CMapEntityCtrlPtModifiedEvt {
    public CMapConnectionCtrlPtAddedEvt(Module m) {
        super(m);
    }
}
