package nlk.event.cmap;

import core.base.Module;

/** A linking phrase's text was changed. */
public class CMapLinkingPhraseTextModifiedEvt extends CMapEntityTextModifiedEvt {
    public CMapLinkingPhraseTextModifiedEvt(Module m) {
        super(m);
    }
}
