/*
 * Any instanceof check for CMapRepaintEntityEvt also matches this type, so such checks must test
 * it first.
 */
package nlk.event.cmap;

import core.base.Module;

/** Repaints the map. */
public class CMapRepaintAllEntitiesEvt extends CMapRepaintEntityEvt {
    public CMapRepaintAllEntitiesEvt() {
    }

    public CMapRepaintAllEntitiesEvt(Module m) {
        super(m);
    }
}
