package nlk.event.cmap;

import core.base.Module;

/** Copies the entity to the clipboard. */
public class CMapCopyEntityEvt extends CMapEvt {
    public CMapCopyEntityEvt() {
    }

    public CMapCopyEntityEvt(Module m) {
        super(m);
    }
}
