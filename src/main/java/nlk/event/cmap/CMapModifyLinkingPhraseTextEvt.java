/*
 * Text request for linking phrases, inheriting _text and _localStyles from
 * CMapModifyEntityTextEvt; it adds nothing.
 */
package nlk.event.cmap;

import core.base.Module;

/** Sets a linking phrase's text. */
public class CMapModifyLinkingPhraseTextEvt extends CMapModifyEntityTextEvt {
    public CMapModifyLinkingPhraseTextEvt() {
    }

    public CMapModifyLinkingPhraseTextEvt(Module m) {
        super(m);
    }
}
