/*
 * Extends CMapEvt directly, so unlike the CMapDSChangedEvt subtypes it has no undo events.
 */
package nlk.event.cmap;

import core.base.Module;

/** Transparency was changed. */
public class CMapEntityTransparencyModifiedEvt extends CMapEvt {
    /**
     * Float value, 0 unless set; no range is enforced here.
     */
    public float _transparency;

    public CMapEntityTransparencyModifiedEvt() {
    }

    public CMapEntityTransparencyModifiedEvt(Module m) {
        super(m);
    }
}
