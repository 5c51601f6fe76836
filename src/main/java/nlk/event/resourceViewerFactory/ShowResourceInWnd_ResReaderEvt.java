package nlk.event.resourceViewerFactory;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.ResourceReader;

/** Asks the viewer of the resource's type to show it in a window; ResourceWndShownEvt replies. */
public class ShowResourceInWnd_ResReaderEvt extends ModuleEvt {
    public ResourceReader resReader;
    public String viewHints;

    public ShowResourceInWnd_ResReaderEvt() {
    }

    public ShowResourceInWnd_ResReaderEvt(Module module) {
        super(module);
    }
}
