package nlk.event.cmap;

import core.base.Module;

/** An entity was shown. */
public class CMapEntityShownEvt extends CMapEntityVisibilityModifiedEvt {
    public CMapEntityShownEvt() {
    }

    public CMapEntityShownEvt(Module m) {
        super(m);
    }
}
