/*
 * Notice under CMapConnectionDirectionModifiedEvt; it adds no fields and has only a module
 * constructor.
 */
package nlk.event.cmap;

import core.base.Module;

/** A connection was reversed. */
public class CMapReversedConnectionDirectionEvt extends CMapConnectionDirectionModifiedEvt {
    public CMapReversedConnectionDirectionEvt(Module m) {
        super(m);
    }
}
