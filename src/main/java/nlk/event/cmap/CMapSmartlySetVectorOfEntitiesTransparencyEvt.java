package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Sets the entities' transparency with what depends on them. */
public class CMapSmartlySetVectorOfEntitiesTransparencyEvt extends CMapModifyEntityTransparencyEvt {
    public Vector _vEntities;

    public CMapSmartlySetVectorOfEntitiesTransparencyEvt() {
    }

    public CMapSmartlySetVectorOfEntitiesTransparencyEvt(Module m) {
        super(m);
    }
}
