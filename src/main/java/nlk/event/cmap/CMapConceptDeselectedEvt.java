/*
 * Notice that a concept lost selection; it adds no fields.
 */
package nlk.event.cmap;

import core.base.Module;

/** A concept was deselected. */
public class CMapConceptDeselectedEvt extends CMapEntityDeselectedEvt {
    public CMapConceptDeselectedEvt(Module m) {
        super(m);
    }
}
