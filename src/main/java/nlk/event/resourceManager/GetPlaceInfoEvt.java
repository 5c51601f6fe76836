package nlk.event.resourceManager;

import core.base.Module;
import core.util.ProgressReporter;
import nlk.cmapSrvLoc.ServerInfo;

/** Asks a place's server for the place: its root folder. */
public class GetPlaceInfoEvt extends ResourceEvt {
    public ServerInfo _serverInfo;

    public GetPlaceInfoEvt(Module module, ServerInfo serverInfo, String user, String password, ProgressReporter progress) {
        super(module, null, null, null, user, password);
        _serverInfo = serverInfo;
    }
}
