package nlk.event.cmap;

import core.base.Module;

/** Adds a control point to a connection. */
public class CMapAddConnectionCtrlPtEvt extends CMapAddEntityCtrlPtEvt {
    public CMapAddConnectionCtrlPtEvt(Module m) {
        super(m);
    }
}
