package nlk.event.cmap;

import core.base.Module;

/** Highlights the entity under the mouse. */
public class CMapSetRolloverFocusEvt extends CMapEvt {
    public CMapSetRolloverFocusEvt() {
    }

    public CMapSetRolloverFocusEvt(Module m) {
        super(m);
    }
}
