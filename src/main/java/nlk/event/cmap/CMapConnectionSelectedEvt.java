/*
 * Notice that a connection became selected; it adds no fields.
 */
package nlk.event.cmap;

import core.base.Module;

/** A connection was selected. */
public class CMapConnectionSelectedEvt extends CMapEntitySelectedEvt {
    public CMapConnectionSelectedEvt(Module m) {
        super(m);
    }
}
