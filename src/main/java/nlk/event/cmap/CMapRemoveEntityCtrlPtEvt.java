/*
 * Extends CMapModifyEntityCtrlPtEvt, inheriting _ctrlPt, _x and _y; CMapRemoveConnectionCtrlPtEvt
 * specializes it.
 */
package nlk.event.cmap;

import core.base.Module;

/** Removes a control point. */
public class CMapRemoveEntityCtrlPtEvt extends CMapModifyEntityCtrlPtEvt {
    public CMapRemoveEntityCtrlPtEvt() {
    }

    public CMapRemoveEntityCtrlPtEvt(Module m) {
        super(m);
    }
}
