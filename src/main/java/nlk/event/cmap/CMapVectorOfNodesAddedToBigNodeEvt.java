package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;
import nlk.base.GraphicalEntity;

/** Nodes were put into a big node. */
public class CMapVectorOfNodesAddedToBigNodeEvt extends CMapDSChangedEvt {
    public GraphicalEntity _geBigNode;
    public Vector _vNodes;

    public CMapVectorOfNodesAddedToBigNodeEvt(Module m) {
        super(m);
    }
}
