package nlk.event.cmap;

import core.base.Module;

/** A concept was added. */
public class CMapConceptAddedEvt extends CMapEntityAddedEvt {
    public CMapConceptAddedEvt(Module m) {
        super(m);
    }
}
