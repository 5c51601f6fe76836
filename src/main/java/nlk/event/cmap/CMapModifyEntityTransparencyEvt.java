/*
 * Base transparency request, extended by the vector and smart variants.
 */
package nlk.event.cmap;

import core.base.Module;

/** Sets the entity's transparency. */
public class CMapModifyEntityTransparencyEvt extends CMapEvt {
    /**
     * Float value, 0 unless set; no range is enforced here.
     */
    public float _transparency;

    public CMapModifyEntityTransparencyEvt() {
    }

    public CMapModifyEntityTransparencyEvt(Module m) {
        super(m);
    }
}
