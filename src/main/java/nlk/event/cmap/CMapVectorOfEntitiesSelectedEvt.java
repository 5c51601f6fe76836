/*
 * Extends the single-selection event; _vEntities stays null until the poster assigns it.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Entities were selected. */
public class CMapVectorOfEntitiesSelectedEvt extends CMapEntitySelectedEvt {
    public Vector _vEntities;

    public CMapVectorOfEntitiesSelectedEvt(Module m) {
        super(m);
    }
}
