package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** An entity's transparency was set smartly. */
public class CMapEntityTransparencySmartlySetEvt extends CMapEntityTransparencyModifiedEvt {
    public Vector _vEntities;

    public CMapEntityTransparencySmartlySetEvt() {
    }

    public CMapEntityTransparencySmartlySetEvt(Module m) {
        super(m);
    }
}
