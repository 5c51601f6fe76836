/*
 * Field-less CMapSelectEntityEvt subtype; instanceof checks for the base type also match it.
 */
package nlk.event.cmap;

import core.base.Module;

/** Selects all the concepts. */
public class CMapSelectAllConceptsEvt extends CMapSelectEntityEvt {
    public CMapSelectAllConceptsEvt() {
    }

    public CMapSelectAllConceptsEvt(Module m) {
        super(m);
    }
}
