/*
 * Control-point add request, built either with or without a sending module.
 */
package nlk.event.cmap;

import core.base.Module;

/** Adds a control point. */
public class CMapAddEntityCtrlPtEvt extends CMapModifyEntityCtrlPtEvt {
    public CMapAddEntityCtrlPtEvt() {
    }

    public CMapAddEntityCtrlPtEvt(Module m) {
        super(m);
    }
}
