/*
 * Adds no fields to CMapModifyEntityCtrlPtEvt; its single constructor needs a module.
 */
package nlk.event.cmap;

import core.base.Module;

/** Moves a control point. */
public class CMapModifyEntityCtrlPtLocationEvt extends CMapModifyEntityCtrlPtEvt {
    public CMapModifyEntityCtrlPtLocationEvt(Module m) {
        super(m);
    }
}
