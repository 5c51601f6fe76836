package nlk.event.cmap;

import core.base.Module;

/** Adds a linking phrase. */
public class CMapAddLinkingPhraseEvt extends CMapAddEntityEvt {
    public CMapAddLinkingPhraseEvt(Module m) {
        super(m);
    }
}
