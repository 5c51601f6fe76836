package nlk.event.cmap;

import core.base.Module;

/** Shows the resource group's links popup. */
public class CMapShowResourceLinksEvt extends CMapEvt {
    public CMapShowResourceLinksEvt() {
    }

    public CMapShowResourceLinksEvt(Module m) {
        super(m);
    }
}
