package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;
import nlk.base.GraphicalEntity;

/** Nodes were taken out of a big node. */
public class CMapVectorOfNodesRemovedFromBigNodeEvt extends CMapDSChangedEvt {
    public GraphicalEntity _geBigNode;
    public Vector _vNodes;

    public CMapVectorOfNodesRemovedFromBigNodeEvt(Module m) {
        super(m);
    }
}
