/*
 * Field-less base of the direction requests: reverse, reverse-vector and set-bidirectional.
 */
package nlk.event.cmap;

import core.base.Module;

/** Changes a connection's direction. */
public class CMapModifyConnectionDirectionEvt extends CMapEvt {
    public CMapModifyConnectionDirectionEvt() {
    }

    public CMapModifyConnectionDirectionEvt(Module m) {
        super(m);
    }
}
