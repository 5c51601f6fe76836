/*
 * Adds no fields to CMapModifyEntityVisibilityEvt; CMapShowEntityEvt is its counterpart.
 */
package nlk.event.cmap;

import core.base.Module;

/** Hides the entity. */
public class CMapHideEntityEvt extends CMapModifyEntityVisibilityEvt {
    public CMapHideEntityEvt() {
    }

    public CMapHideEntityEvt(Module m) {
        super(m);
    }
}
