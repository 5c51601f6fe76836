package nlk.event.cmap;

import core.base.Module;

/** Moves a connection's control point, or sets an end's connection point (0 first, 1 second) when _NodeConnectionPt is not -1. */
public class CMapModifyConnectionCtrlPtLocationEvt extends CMapModifyEntityCtrlPtEvt {
    public int _NodeConnectionPt = -1;

    public CMapModifyConnectionCtrlPtLocationEvt() {
    }

    public CMapModifyConnectionCtrlPtLocationEvt(Module m) {
        super(m);
    }
}
