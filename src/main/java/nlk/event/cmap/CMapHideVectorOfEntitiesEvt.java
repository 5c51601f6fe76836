package nlk.event.cmap;

import java.util.Vector;

/** Hides the entities. */
public class CMapHideVectorOfEntitiesEvt extends CMapModifyEntityVisibilityEvt {
    public Vector _vEntities;
}
