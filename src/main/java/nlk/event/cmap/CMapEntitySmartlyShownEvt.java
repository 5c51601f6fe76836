package nlk.event.cmap;

import java.util.Vector;

/** An entity was shown smartly. */
public class CMapEntitySmartlyShownEvt extends CMapEntityVisibilityModifiedEvt {
    public Vector _vEntities;
}
