package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Entities were shown. */
public class CMapVectorOfEntitiesShownEvt extends CMapEntityVisibilityModifiedEvt {
    public Vector _vEntities;

    public CMapVectorOfEntitiesShownEvt() {
    }

    public CMapVectorOfEntitiesShownEvt(Module m) {
        super(m);
    }
}
