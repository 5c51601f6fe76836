package nlk.event.cmap;

import core.base.Module;

/** A concept's text was changed. */
public class CMapConceptTextModifiedEvt extends CMapEntityTextModifiedEvt {
    public CMapConceptTextModifiedEvt(Module m) {
        super(m);
    }
}
