/*
 * Field-less request extending CMapEvt; CMapRepaintAllEntitiesEvt extends it.
 */
package nlk.event.cmap;

import core.base.Module;

/** Repaints the entity. */
public class CMapRepaintEntityEvt extends CMapEvt {
    public CMapRepaintEntityEvt() {
    }

    public CMapRepaintEntityEvt(Module m) {
        super(m);
    }
}
