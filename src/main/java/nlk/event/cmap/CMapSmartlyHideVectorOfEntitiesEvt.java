package nlk.event.cmap;

import java.util.Vector;

/** Hides the entities with what depends on them. */
public class CMapSmartlyHideVectorOfEntitiesEvt extends CMapModifyEntityVisibilityEvt {
    public Vector _vEntities;
}
