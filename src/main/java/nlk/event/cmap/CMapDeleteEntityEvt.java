package nlk.event.cmap;

import core.base.Module;

/** Deletes the entity with its connections. */
public class CMapDeleteEntityEvt extends CMapEvt {
    public CMapDeleteEntityEvt() {
    }

    public CMapDeleteEntityEvt(Module m) {
        super(m);
    }
}
