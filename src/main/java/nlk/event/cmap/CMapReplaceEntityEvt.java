package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** Replaces the entity with _geNew of its kind. */
public class CMapReplaceEntityEvt extends CMapEvt {
    public GraphicalEntity _geNew;

    public CMapReplaceEntityEvt() {
    }

    public CMapReplaceEntityEvt(Module m) {
        super(m);
    }
}
