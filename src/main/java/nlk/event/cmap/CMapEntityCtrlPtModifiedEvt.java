/*
 * Change notice for a control point, with its index and new position;
 * CMapEntityCtrlPtLocationModifiedEvt extends it.
 */
package nlk.event.cmap;

import core.base.Module;

/** A control point was changed. */
public class CMapEntityCtrlPtModifiedEvt extends CMapDSChangedEvt {
    /**
     * Has the same three fields as the request CMapModifyEntityCtrlPtEvt, but this type extends
     * CMapDSChangedEvt instead.
     */
    public int _ctrlPt;
    public int _x;
    public int _y;

    public CMapEntityCtrlPtModifiedEvt() {
    }

    public CMapEntityCtrlPtModifiedEvt(Module m) {
        super(m);
    }
}
