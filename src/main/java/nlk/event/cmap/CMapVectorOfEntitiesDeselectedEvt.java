/*
 * The constructor sets only the source module; the poster must fill _vEntities itself.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Entities were deselected. */
public class CMapVectorOfEntitiesDeselectedEvt extends CMapEntityDeselectedEvt {
    public Vector _vEntities;

    public CMapVectorOfEntitiesDeselectedEvt(Module m) {
        super(m);
    }
}
