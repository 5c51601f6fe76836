package nlk.event.cmap;

import core.base.Module;

/** Sets the entity's transparency with what depends on it. */
public class CMapSmartlySetEntityTransparencyEvt extends CMapModifyEntityTransparencyEvt {
    public CMapSmartlySetEntityTransparencyEvt() {
    }

    public CMapSmartlySetEntityTransparencyEvt(Module m) {
        super(m);
    }
}
