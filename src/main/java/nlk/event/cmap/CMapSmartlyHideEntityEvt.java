package nlk.event.cmap;

import core.base.Module;

/** Hides the entity with what depends on it. */
public class CMapSmartlyHideEntityEvt extends CMapModifyEntityVisibilityEvt {
    public CMapSmartlyHideEntityEvt() {
    }

    public CMapSmartlyHideEntityEvt(Module m) {
        super(m);
    }
}
