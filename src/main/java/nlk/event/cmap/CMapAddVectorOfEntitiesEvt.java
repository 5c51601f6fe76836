/*
 * Adds several entities in one request; the vector holds them, next to the inherited target and
 * transient fields.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Adds the entities. */
public class CMapAddVectorOfEntitiesEvt extends CMapAddEntityEvt {
    public Vector _vEntities;

    public CMapAddVectorOfEntitiesEvt() {
    }

    public CMapAddVectorOfEntitiesEvt(Module m) {
        super(m);
    }
}
