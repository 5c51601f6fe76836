package nlk.event.cmap;

import core.base.Module;

/** A concept was selected. */
public class CMapConceptSelectedEvt extends CMapEntitySelectedEvt {
    public CMapConceptSelectedEvt(Module m) {
        super(m);
    }
}
