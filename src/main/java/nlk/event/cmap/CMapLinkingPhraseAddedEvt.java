package nlk.event.cmap;

import core.base.Module;

/** A linking phrase was added. */
public class CMapLinkingPhraseAddedEvt extends CMapEntityAddedEvt {
    public CMapLinkingPhraseAddedEvt(Module m) {
        super(m);
    }
}
