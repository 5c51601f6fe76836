package nlk.event.cmap;

import core.base.Module;

/** Removes a control point of a connection. */
public class CMapRemoveConnectionCtrlPtEvt extends CMapRemoveEntityCtrlPtEvt {
    public CMapRemoveConnectionCtrlPtEvt(Module m) {
        super(m);
    }
}
