/*
 * Adds to CMapDeselectEntityEvt a Vector naming the entities to deselect at once.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Deselects the entities. */
public class CMapDeselectVectorOfEntitiesEvt extends CMapDeselectEntityEvt {
    /**
     * Raw Vector of entities; it stays null until the sender fills it.
     */
    public Vector _vEntities;

    public CMapDeselectVectorOfEntitiesEvt() {
    }

    public CMapDeselectVectorOfEntitiesEvt(Module m) {
        super(m);
    }
}
