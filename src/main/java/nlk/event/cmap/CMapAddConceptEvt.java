/*
 * Carries a concept-add request, using the target fields of CMapAddEntityEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** Adds a concept. */
public class CMapAddConceptEvt extends CMapAddEntityEvt {
    public CMapAddConceptEvt() {
    }

    public CMapAddConceptEvt(Module m) {
        super(m);
    }
}
