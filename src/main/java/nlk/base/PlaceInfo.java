/*
 * Pairs the server holding a place with the info of the place's root folder.
 */
package nlk.base;

import java.io.Serializable;

import nlk.cmapSrvLoc.ServerInfo;

/** A place: the server that holds it and its root folder. */
public class PlaceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private ServerInfo _serverInfo;
    private ResourceInfo _rootFolderInfo;

    public PlaceInfo(ServerInfo serverInfo, ResourceInfo rootFolderInfo) {
        _serverInfo = serverInfo;
        _rootFolderInfo = rootFolderInfo;
    }

    public ServerInfo getServerInfoRef() {
        return _serverInfo;
    }

    public ResourceInfo getRootFolderInfo() {
        return _rootFolderInfo;
    }
}
