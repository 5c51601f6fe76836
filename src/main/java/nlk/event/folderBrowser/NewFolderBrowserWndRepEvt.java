package nlk.event.folderBrowser;

import core.event.ModuleEvt;

/** The new Views window is open; _xcp tells why not. */
public class NewFolderBrowserWndRepEvt extends ModuleEvt {
    public Exception _xcp;
}
