/*
 * A CMapDeselectEntityEvt subtype with no fields of its own; only its class marks the deselect-all
 * case.
 */
package nlk.event.cmap;

import core.base.Module;

/** Deselects everything. */
public class CMapDeselectAllEntitiesEvt extends CMapDeselectEntityEvt {
    /**
     * Builds the event without passing a module.
     */
    public CMapDeselectAllEntitiesEvt() {
    }

    public CMapDeselectAllEntitiesEvt(Module m) {
        super(m);
    }
}
