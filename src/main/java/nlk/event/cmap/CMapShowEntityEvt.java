/*
 * Field-less visibility request, the counterpart of CMapHideEntityEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** Shows the entity. */
public class CMapShowEntityEvt extends CMapModifyEntityVisibilityEvt {
    public CMapShowEntityEvt() {
    }

    public CMapShowEntityEvt(Module m) {
        super(m);
    }
}
