/*
 * Adds no fields to CMapDeleteEntityEvt, so its class alone marks a delete of the selection.
 */
package nlk.event.cmap;

import core.base.Module;

/** Deletes the selection. */
public class CMapDeleteSelectedEntitiesEvt extends CMapDeleteEntityEvt {
    public CMapDeleteSelectedEntitiesEvt(Module m) {
        super(m);
    }
}
