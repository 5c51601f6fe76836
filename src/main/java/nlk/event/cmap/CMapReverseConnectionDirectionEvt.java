package nlk.event.cmap;

import core.base.Module;

/** Reverses the connection (or those of the linking phrase). */
public class CMapReverseConnectionDirectionEvt extends CMapModifyConnectionDirectionEvt {
    public CMapReverseConnectionDirectionEvt() {
    }

    public CMapReverseConnectionDirectionEvt(Module m) {
        super(m);
    }
}
