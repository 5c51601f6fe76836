/*
 * Field-less CMapSelectEntityEvt subtype; only its class tells it apart from a single select.
 */
package nlk.event.cmap;

import core.base.Module;

/** Selects everything. */
public class CMapSelectAllEntitiesEvt extends CMapSelectEntityEvt {
    public CMapSelectAllEntitiesEvt() {
    }

    public CMapSelectAllEntitiesEvt(Module m) {
        super(m);
    }
}
