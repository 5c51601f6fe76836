package nlk.event.cmap;

import java.util.Vector;

/** An entity's transparency was set smartly. */
public class CMapEntityTransparencySmartlySetEvt extends CMapEntityTransparencyModifiedEvt {
    public Vector _vEntities;
}
