package nlk.event.resourceViewerFactory;

import core.base.CoreWnd;
import core.base.Module;
import core.event.ModuleEvt;

/** The window that shows the resource asked for. */
public class ResourceWndShownEvt extends ModuleEvt {
    public CoreWnd resWnd;

    public ResourceWndShownEvt() {
    }

    public ResourceWndShownEvt(Module module) {
        super(module);
    }
}
