package nlk.event.cmap;

import java.util.Vector;

/** Shows the entities with what depends on them. */
public class CMapSmartlyShowVectorOfEntitiesEvt extends CMapModifyEntityVisibilityEvt {
    public Vector _vEntities;
}
