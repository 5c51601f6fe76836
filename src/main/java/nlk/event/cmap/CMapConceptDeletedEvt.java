package nlk.event.cmap;

import core.base.Module;

/** A concept was deleted. */
public class CMapConceptDeletedEvt extends CMapEntityDeletedEvt {
    public CMapConceptDeletedEvt(Module m) {
        super(m);
    }
}
