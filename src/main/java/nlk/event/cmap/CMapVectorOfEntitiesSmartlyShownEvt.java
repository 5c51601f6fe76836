package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Entities were shown smartly. */
public class CMapVectorOfEntitiesSmartlyShownEvt extends CMapEntityVisibilityModifiedEvt {
    public Vector _vEntities;

    public CMapVectorOfEntitiesSmartlyShownEvt() {
    }

    public CMapVectorOfEntitiesSmartlyShownEvt(Module m) {
        super(m);
    }
}
