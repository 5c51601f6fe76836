/*
 * Notice of a changed connection direction, a data-change event that subclasses refine.
 */
package nlk.event.cmap;

import core.base.Module;

/** A connection's direction was changed. */
public class CMapConnectionDirectionModifiedEvt extends CMapDSChangedEvt {
    public CMapConnectionDirectionModifiedEvt() {
    }

    public CMapConnectionDirectionModifiedEvt(Module m) {
        super(m);
    }
}
