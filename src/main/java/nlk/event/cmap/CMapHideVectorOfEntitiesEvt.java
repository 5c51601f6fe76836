/*
 * Extends the visibility request with a Vector of entities to hide together.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Hides the entities. */
public class CMapHideVectorOfEntitiesEvt extends CMapModifyEntityVisibilityEvt {
    /**
     * Raw Vector, null until set.
     */
    public Vector _vEntities;

    public CMapHideVectorOfEntitiesEvt() {
    }

    public CMapHideVectorOfEntitiesEvt(Module m) {
        super(m);
    }
}
