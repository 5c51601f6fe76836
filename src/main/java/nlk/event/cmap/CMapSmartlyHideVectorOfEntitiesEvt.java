package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Hides the entities with what depends on them. */
public class CMapSmartlyHideVectorOfEntitiesEvt extends CMapModifyEntityVisibilityEvt {
    public Vector _vEntities;

    public CMapSmartlyHideVectorOfEntitiesEvt() {
    }

    public CMapSmartlyHideVectorOfEntitiesEvt(Module m) {
        super(m);
    }
}
