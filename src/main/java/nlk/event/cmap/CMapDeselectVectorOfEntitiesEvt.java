package nlk.event.cmap;

import java.util.Vector;

/** Deselects the entities. */
public class CMapDeselectVectorOfEntitiesEvt extends CMapDeselectEntityEvt {
    public Vector _vEntities;
}
