package nlk.event.folderBrowser;

import core.base.CoreWnd;
import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;

/** A node of a Views window was selected: its info, its place's server (null for My Cmaps), whether it is a folder, a place's root. */
public class ViewNodeSelectedEvt extends ModuleEvt {
    public CoreWnd _folderBrowserWnd;
    public ResourceInfo _resourceInfo;
    public ServerInfo _serverInfo;
    public boolean _isFolder, _isRootFolder;

    public ViewNodeSelectedEvt() {
    }

    public ViewNodeSelectedEvt(Module module) {
        super(module);
    }
}
