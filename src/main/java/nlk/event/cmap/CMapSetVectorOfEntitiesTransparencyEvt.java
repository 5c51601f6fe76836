/*
 * Extends the transparency request with a Vector of entities, alongside the inherited float
 * _transparency.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Sets the entities' transparency. */
public class CMapSetVectorOfEntitiesTransparencyEvt extends CMapModifyEntityTransparencyEvt {
    /**
     * Raw Vector, null until set.
     */
    public Vector _vEntities;

    public CMapSetVectorOfEntitiesTransparencyEvt() {
    }

    public CMapSetVectorOfEntitiesTransparencyEvt(Module m) {
        super(m);
    }
}
