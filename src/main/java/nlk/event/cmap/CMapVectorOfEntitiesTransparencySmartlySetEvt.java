package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Entities' transparency was set smartly. */
public class CMapVectorOfEntitiesTransparencySmartlySetEvt extends CMapEntityTransparencyModifiedEvt {
    public Vector _vEntities;

    public CMapVectorOfEntitiesTransparencySmartlySetEvt() {
    }

    public CMapVectorOfEntitiesTransparencySmartlySetEvt(Module m) {
        super(m);
    }
}
