package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Puts the nodes into the big node. */
public class CMapAddVectorOfNodesToBigNodeEvt extends CMapAddNodeToBigNodeEvt {
    public Vector _vNodes;

    public CMapAddVectorOfNodesToBigNodeEvt() {
    }

    public CMapAddVectorOfNodesToBigNodeEvt(Module m) {
        super(m);
    }
}
