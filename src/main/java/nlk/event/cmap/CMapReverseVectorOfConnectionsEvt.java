package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Reverses the connections (or those of the linking phrases). */
public class CMapReverseVectorOfConnectionsEvt extends CMapModifyConnectionDirectionEvt {
    public Vector _vEntities;

    public CMapReverseVectorOfConnectionsEvt(Module m) {
        super(m);
    }
}
