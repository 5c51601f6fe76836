package nlk.event.cmap;

import java.util.Vector;

/** Entities' transparency was set. */
public class CMapVectorOfEntitiesTransparencySetEvt extends CMapEntityTransparencyModifiedEvt {
    public Vector _vEntities;
}
