package nlk.event.cmap;

import core.base.Module;

/** A resource link was added. */
public class CMapResourceLinkAddedEvt extends CMapEntityAddedEvt {
    public CMapResourceLinkAddedEvt(Module m) {
        super(m);
    }
}
