package nlk.event.cmap;

import java.util.Vector;

/** Selects the entities. */
public class CMapSelectVectorOfEntitiesEvt extends CMapSelectEntityEvt {
    public Vector _vEntities;
}
