package nlk.event.cmap;

import core.base.Module;

/** A linking phrase was selected. */
public class CMapLinkingPhraseSelectedEvt extends CMapEntitySelectedEvt {
    public CMapLinkingPhraseSelectedEvt(Module m) {
        super(m);
    }
}
