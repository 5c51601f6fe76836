package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Shows the entities with what depends on them. */
public class CMapSmartlyShowVectorOfEntitiesEvt extends CMapModifyEntityVisibilityEvt {
    public Vector _vEntities;

    public CMapSmartlyShowVectorOfEntitiesEvt() {
    }

    public CMapSmartlyShowVectorOfEntitiesEvt(Module m) {
        super(m);
    }
}
