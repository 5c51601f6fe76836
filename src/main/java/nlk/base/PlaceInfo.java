package nlk.base;

import java.io.Serializable;

import nlk.cmapSrvLoc.ServerInfo;

/** A place: the server that holds it. */
public class PlaceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private ServerInfo _serverInfo;

    public PlaceInfo(ServerInfo serverInfo) {
        _serverInfo = serverInfo;
    }

    public ServerInfo getServerInfoRef() {
        return _serverInfo;
    }
}
