package nlk.event.cmap;

import core.base.Module;

/** Makes the map component editable by mouse and keys. */
public class CMapRegisterListenersEvt extends CMapEvt {
    public CMapRegisterListenersEvt() {
    }

    public CMapRegisterListenersEvt(Module m) {
        super(m);
    }
}
