package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Takes the nodes out of the big node. */
public class CMapRemoveVectorOfNodesFromBigNodeEvt extends CMapRemoveNodeFromBigNodeEvt {
    public Vector _vNodes;

    public CMapRemoveVectorOfNodesFromBigNodeEvt(Module m) {
        super(m);
    }
}
