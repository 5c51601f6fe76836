package nlk.event.cmap;

import core.base.Module;

/** The edit mode was set. */
public class CMapMapEditModeSetEvt extends CMapEvt {
    public CMapMapEditModeSetEvt() {
    }

    public CMapMapEditModeSetEvt(Module m) {
        super(m);
    }
}
