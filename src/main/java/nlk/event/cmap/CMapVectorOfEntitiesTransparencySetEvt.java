package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Entities' transparency was set. */
public class CMapVectorOfEntitiesTransparencySetEvt extends CMapEntityTransparencyModifiedEvt {
    public Vector _vEntities;

    public CMapVectorOfEntitiesTransparencySetEvt() {
    }

    public CMapVectorOfEntitiesTransparencySetEvt(Module m) {
        super(m);
    }
}
