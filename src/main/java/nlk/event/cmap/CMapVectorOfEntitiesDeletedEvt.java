/*
 * Extends the data-structure-changed event; _vEntities stays null until the poster fills it.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Entities were deleted. */
public class CMapVectorOfEntitiesDeletedEvt extends CMapDSChangedEvt {
    public Vector _vEntities;

    public CMapVectorOfEntitiesDeletedEvt(Module m) {
        super(m);
    }
}
