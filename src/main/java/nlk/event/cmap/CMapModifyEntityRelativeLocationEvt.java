/*
 * Reads the inherited _x and _y as an offset rather than as an absolute point.
 */
package nlk.event.cmap;

import core.base.Module;

/** Moves by the offset. */
public class CMapModifyEntityRelativeLocationEvt extends CMapModifyEntityLocationEvt {
    public CMapModifyEntityRelativeLocationEvt() {
    }

    public CMapModifyEntityRelativeLocationEvt(Module m) {
        super(m);
    }
}
