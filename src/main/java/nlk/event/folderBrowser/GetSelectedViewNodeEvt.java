package nlk.event.folderBrowser;

import core.event.ModuleEvt;

/** Asks the folder browser about the node last selected in a Views window. */
public class GetSelectedViewNodeEvt extends ModuleEvt {
}
