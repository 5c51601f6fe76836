package nlk.event.cmap;

import core.base.Module;

/** A resource group was added. */
public class CMapResourceGroupAddedEvt extends CMapEntityAddedEvt {
    public CMapResourceGroupAddedEvt(Module m) {
        super(m);
    }
}
