package nlk.event.cmap;

import core.base.Module;

/** Moves a control point of the entity. */
public class CMapModifyEntityCtrlPtEvt extends CMapEvt {
    public int _ctrlPt;
    public int _x;
    public int _y;

    public CMapModifyEntityCtrlPtEvt() {
    }

    public CMapModifyEntityCtrlPtEvt(Module m) {
        super(m);
    }
}
