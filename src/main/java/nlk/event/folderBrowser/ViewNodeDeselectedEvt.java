package nlk.event.folderBrowser;

import core.base.CoreWnd;
import core.base.Module;
import core.event.ModuleEvt;

/** Nothing is selected any more in a Views window. */
public class ViewNodeDeselectedEvt extends ModuleEvt {
    public CoreWnd _folderBrowserWnd;

    public ViewNodeDeselectedEvt() {
    }

    public ViewNodeDeselectedEvt(Module module) {
        super(module);
    }
}
