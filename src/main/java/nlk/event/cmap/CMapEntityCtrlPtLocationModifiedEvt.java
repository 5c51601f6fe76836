package nlk.event.cmap;

import core.base.Module;

/** A control point was moved. */
public class CMapEntityCtrlPtLocationModifiedEvt extends CMapEntityCtrlPtModifiedEvt {
    public CMapEntityCtrlPtLocationModifiedEvt(Module m) {
        super(m);
    }
}
