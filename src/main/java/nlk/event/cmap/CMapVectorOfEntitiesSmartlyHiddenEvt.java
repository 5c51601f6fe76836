package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Entities were hidden smartly. */
public class CMapVectorOfEntitiesSmartlyHiddenEvt extends CMapEntityVisibilityModifiedEvt {
    public Vector _vEntities;

    public CMapVectorOfEntitiesSmartlyHiddenEvt() {
    }

    public CMapVectorOfEntitiesSmartlyHiddenEvt(Module m) {
        super(m);
    }
}
