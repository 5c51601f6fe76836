package nlk.event.cmap;

import core.base.Module;

/** A linking phrase was deleted. */
public class CMapLinkingPhraseDeletedEvt extends CMapEntityDeletedEvt {
    public CMapLinkingPhraseDeletedEvt(Module m) {
        super(m);
    }
}
