package nlk.event.cmap;

import java.util.Vector;

/** Entities' transparency was set smartly. */
public class CMapVectorOfEntitiesTransparencySmartlySetEvt extends CMapEntityTransparencyModifiedEvt {
    public Vector _vEntities;
}
