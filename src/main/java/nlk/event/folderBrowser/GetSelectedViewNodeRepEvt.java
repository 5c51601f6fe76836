package nlk.event.folderBrowser;

import core.event.ModuleEvt;

/** Whether the node last selected is in My Cmaps (or none is). */
public class GetSelectedViewNodeRepEvt extends ModuleEvt {
    public boolean _isLocal;
}
