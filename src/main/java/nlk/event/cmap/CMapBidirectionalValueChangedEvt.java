package nlk.event.cmap;

import core.base.Module;

/** A connection's bidirectional value was changed. */
public class CMapBidirectionalValueChangedEvt extends CMapConnectionDirectionModifiedEvt {
    public CMapBidirectionalValueChangedEvt(Module m) {
        super(m);
    }
}
