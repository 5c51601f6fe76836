package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** Puts the node into the big node. */
public class CMapAddNodeToBigNodeEvt extends CMapEvt {
    public GraphicalEntity _geBigNode;

    public CMapAddNodeToBigNodeEvt() {
    }

    public CMapAddNodeToBigNodeEvt(Module m) {
        super(m);
    }
}
