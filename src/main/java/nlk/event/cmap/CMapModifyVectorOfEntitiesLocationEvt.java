/*
 * Extends the single move request with two Vectors, one of entities and one of their target
 * points.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Moves each entity to its point. */
public class CMapModifyVectorOfEntitiesLocationEvt extends CMapModifyEntityLocationEvt {
    /**
     * Entities to move, null until set.
     */
    public Vector _vEntities;
    /**
     * Target points for the entities in _vEntities; raw Vector, null until set.
     */
    public Vector _vExtPointValues;

    public CMapModifyVectorOfEntitiesLocationEvt() {
    }

    public CMapModifyVectorOfEntitiesLocationEvt(Module m) {
        super(m);
    }
}
