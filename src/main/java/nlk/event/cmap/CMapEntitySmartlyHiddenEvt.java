package nlk.event.cmap;

import java.util.Vector;

/** An entity was hidden smartly. */
public class CMapEntitySmartlyHiddenEvt extends CMapEntityVisibilityModifiedEvt {
    public Vector _vEntities;
}
