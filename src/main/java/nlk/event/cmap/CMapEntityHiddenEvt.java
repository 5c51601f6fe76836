package nlk.event.cmap;

import core.base.Module;

/** An entity was hidden. */
public class CMapEntityHiddenEvt extends CMapEntityVisibilityModifiedEvt {
    public CMapEntityHiddenEvt() {
    }

    public CMapEntityHiddenEvt(Module m) {
        super(m);
    }
}
