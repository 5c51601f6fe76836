/*
 * Field-less CMapSelectEntityEvt subtype, with both no-arg and module constructors.
 */
package nlk.event.cmap;

import core.base.Module;

/** Selects all the linking phrases. */
public class CMapSelectAllLinkingPhrasesEvt extends CMapSelectEntityEvt {
    public CMapSelectAllLinkingPhrasesEvt() {
    }

    public CMapSelectAllLinkingPhrasesEvt(Module m) {
        super(m);
    }
}
