package nlk.event.cmap;

import core.base.Module;

/** A resource link was added. */
public class CMapResourceLinkAddedEvt extends CMapEntityAddedEvt {
    public CMapResourceLinkAddedEvt() {
    }

    public CMapResourceLinkAddedEvt(Module m) {
        super(m);
    }
}
