/*
 * Extends the single-entity delete request with a Vector of entities to delete together.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Deletes the entities. */
public class CMapDeleteVectorOfEntitiesEvt extends CMapDeleteEntityEvt {
    /**
     * Raw Vector, so element types are not checked; null until a sender sets it.
     */
    public Vector _vEntities;

    public CMapDeleteVectorOfEntitiesEvt() {
    }

    public CMapDeleteVectorOfEntitiesEvt(Module m) {
        super(m);
    }
}
