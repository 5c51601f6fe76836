package nlk.event.cmap;

import core.base.Module;

/** The selection of the map changed. */
public class CMapEntitySelectionEvt extends CMapEvt {
    public CMapEntitySelectionEvt() {
    }

    public CMapEntitySelectionEvt(Module m) {
        super(m);
    }
}
