/*
 * Holds the moved entities and, in _vExtPointValues, further point values; the constructor sets
 * neither.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Entities were moved. */
public class CMapVectorOfEntitiesLocationModifiedEvt extends CMapEntityLocationModifiedEvt {
    public Vector _vEntities;
    public Vector _vExtPointValues;

    public CMapVectorOfEntitiesLocationModifiedEvt(Module m) {
        super(m);
    }
}
