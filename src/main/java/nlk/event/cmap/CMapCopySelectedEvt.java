package nlk.event.cmap;

import core.base.Module;

/** Copies the selection to the clipboard. */
public class CMapCopySelectedEvt extends CMapCopyEntityEvt {
    public CMapCopySelectedEvt(Module m) {
        super(m);
    }
}
