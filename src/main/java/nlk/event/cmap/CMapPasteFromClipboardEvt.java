package nlk.event.cmap;

import core.base.Module;

/** Pastes the clipboard into the map. */
public class CMapPasteFromClipboardEvt extends CMapEvt {
    public CMapPasteFromClipboardEvt() {
    }

    public CMapPasteFromClipboardEvt(Module m) {
        super(m);
    }
}
