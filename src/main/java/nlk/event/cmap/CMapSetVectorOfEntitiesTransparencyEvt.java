package nlk.event.cmap;

import java.util.Vector;

/** Sets the entities' transparency. */
public class CMapSetVectorOfEntitiesTransparencyEvt extends CMapModifyEntityTransparencyEvt {
    public Vector _vEntities;
}
