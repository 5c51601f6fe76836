/*
 * Extends the visibility request with a Vector of entities to show together.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Shows the entities. */
public class CMapShowVectorOfEntitiesEvt extends CMapModifyEntityVisibilityEvt {
    /**
     * Raw Vector, null until set.
     */
    public Vector _vEntities;

    public CMapShowVectorOfEntitiesEvt() {
    }

    public CMapShowVectorOfEntitiesEvt(Module m) {
        super(m);
    }
}
