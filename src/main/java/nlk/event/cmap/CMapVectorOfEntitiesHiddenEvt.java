package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Entities were hidden. */
public class CMapVectorOfEntitiesHiddenEvt extends CMapEntityVisibilityModifiedEvt {
    public Vector _vEntities;

    public CMapVectorOfEntitiesHiddenEvt() {
    }

    public CMapVectorOfEntitiesHiddenEvt(Module m) {
        super(m);
    }
}
