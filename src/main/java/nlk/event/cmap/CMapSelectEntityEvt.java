/*
 * Base of the select requests; it adds no fields to CMapEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** Selects the entity. */
public class CMapSelectEntityEvt extends CMapEvt {
    public CMapSelectEntityEvt() {
    }

    public CMapSelectEntityEvt(Module m) {
        super(m);
    }
}
