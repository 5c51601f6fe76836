package nlk.event.cmap;

import java.util.Vector;

/** Entities were shown smartly. */
public class CMapVectorOfEntitiesSmartlyShownEvt extends CMapEntityVisibilityModifiedEvt {
    public Vector _vEntities;
}
