/*
 * Notice listing several reversed connections, under CMapConnectionDirectionModifiedEvt.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Connections were reversed. */
public class CMapReversedVectorOfConnectionsEvt extends CMapConnectionDirectionModifiedEvt {
    /**
     * Raw Vector of the affected entities; null unless set.
     */
    public Vector _vEntities;

    public CMapReversedVectorOfConnectionsEvt(Module m) {
        super(m);
    }
}
