package nlk.event.cmap;

import core.base.Module;

/** Shows the entity with what depends on it. */
public class CMapSmartlyShowEntityEvt extends CMapModifyEntityVisibilityEvt {
    public CMapSmartlyShowEntityEvt() {
    }

    public CMapSmartlyShowEntityEvt(Module m) {
        super(m);
    }
}
