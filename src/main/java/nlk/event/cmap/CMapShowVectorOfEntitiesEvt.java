package nlk.event.cmap;

import java.util.Vector;

/** Shows the entities. */
public class CMapShowVectorOfEntitiesEvt extends CMapModifyEntityVisibilityEvt {
    public Vector _vEntities;
}
