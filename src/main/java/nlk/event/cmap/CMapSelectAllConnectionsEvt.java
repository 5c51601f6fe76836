/*
 * Field-less CMapSelectEntityEvt subtype, sibling of the select-all concepts and linking phrases
 * events.
 */
package nlk.event.cmap;

import core.base.Module;

/** Selects all the connections. */
public class CMapSelectAllConnectionsEvt extends CMapSelectEntityEvt {
    public CMapSelectAllConnectionsEvt() {
    }

    public CMapSelectAllConnectionsEvt(Module m) {
        super(m);
    }
}
