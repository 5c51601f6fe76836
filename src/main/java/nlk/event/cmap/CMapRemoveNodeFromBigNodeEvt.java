package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** Takes the node out of its big node. */
public class CMapRemoveNodeFromBigNodeEvt extends CMapEvt {
    public GraphicalEntity _geBigNode;

    public CMapRemoveNodeFromBigNodeEvt() {
    }

    public CMapRemoveNodeFromBigNodeEvt(Module m) {
        super(m);
    }
}
