/*
 * Text request for concepts, inheriting _text and _localStyles; CMapModifyLinkingPhraseTextEvt is
 * its sibling.
 */
package nlk.event.cmap;

import core.base.Module;

/** Sets a concept's text. */
public class CMapModifyConceptTextEvt extends CMapModifyEntityTextEvt {
    public CMapModifyConceptTextEvt() {
    }

    public CMapModifyConceptTextEvt(Module m) {
        super(m);
    }
}
