package nlk.event.cmap;

import java.util.Vector;

/** Entities were hidden smartly. */
public class CMapVectorOfEntitiesSmartlyHiddenEvt extends CMapEntityVisibilityModifiedEvt {
    public Vector _vEntities;
}
