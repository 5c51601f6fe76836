/*
 * Base of the deselect requests, extended by the all and vector forms; adds no fields to CMapEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** Deselects the entity. */
public class CMapDeselectEntityEvt extends CMapEvt {
    public CMapDeselectEntityEvt() {
    }

    public CMapDeselectEntityEvt(Module m) {
        super(m);
    }
}
