package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** Adds the entity, with its connections and big-node children. */
public class CMapAddEntityEvt extends CMapEvt {
    public GraphicalEntity _geAddTo;
    public boolean _bTransient;

    public CMapAddEntityEvt() {
    }

    public CMapAddEntityEvt(Module m) {
        super(m);
    }
}
