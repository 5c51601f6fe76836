/*
 * Extends CMapEntitySelectionEvt rather than CMapDSChangedEvt, so it holds no undo events; linking
 * phrases have a subclass.
 */
package nlk.event.cmap;

import core.base.Module;

/** An entity was deselected. */
public class CMapEntityDeselectedEvt extends CMapEntitySelectionEvt {
    public CMapEntityDeselectedEvt() {
    }

    public CMapEntityDeselectedEvt(Module m) {
        super(m);
    }
}
