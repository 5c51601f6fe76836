package nlk.event.cmap;

import core.base.Module;

/** A linking phrase was deselected. */
public class CMapLinkingPhraseDeselectedEvt extends CMapEntityDeselectedEvt {
    public CMapLinkingPhraseDeselectedEvt(Module m) {
        super(m);
    }
}
