/*
 * Notice that a connection lost selection; it adds no fields to its parent.
 */
package nlk.event.cmap;

import core.base.Module;

/** A connection was deselected. */
public class CMapConnectionDeselectedEvt extends CMapEntityDeselectedEvt {
    public CMapConnectionDeselectedEvt(Module m) {
        super(m);
    }
}
