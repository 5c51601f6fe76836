/*
 * Change notice inheriting _undoEvents and _bTransient; CMapLinkingPhraseDeletedEvt specializes
 * it.
 */
package nlk.event.cmap;

import core.base.Module;

/** An entity was deleted. */
public class CMapEntityDeletedEvt extends CMapDSChangedEvt {
    public CMapEntityDeletedEvt() {
    }

    public CMapEntityDeletedEvt(Module m) {
        super(m);
    }
}
