package nlk.event.cmap;

import core.base.Module;

/** A connection's control point was moved. */
public class CMapConnectionCtrlPtLocationModifiedEvt extends CMapEntityCtrlPtModifiedEvt {
    public int _NodeConnectionPt;

    public CMapConnectionCtrlPtLocationModifiedEvt(Module m) {
        super(m);
    }
}
