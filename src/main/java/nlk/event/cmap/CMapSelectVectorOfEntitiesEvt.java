/*
 * Adds to CMapSelectEntityEvt a Vector of entities to select together.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Selects the entities. */
public class CMapSelectVectorOfEntitiesEvt extends CMapSelectEntityEvt {
    /**
     * Raw Vector, null until set.
     */
    public Vector _vEntities;

    public CMapSelectVectorOfEntitiesEvt() {
    }

    public CMapSelectVectorOfEntitiesEvt(Module m) {
        super(m);
    }
}
