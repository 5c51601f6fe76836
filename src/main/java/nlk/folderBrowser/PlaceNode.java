package nlk.folderBrowser;

import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;

/** A place of the server list; it stands for the place's root folder, known once the place has been asked. */
public class PlaceNode extends ViewNode {
    private ServerInfo _serverInfo;
    private PlaceInfo _placeInfo;

    public PlaceNode(ServerInfo serverInfo) {
        super(serverInfo.getServerName());
        _serverInfo = serverInfo;
    }

    public ServerInfo getServerInfo() {
        return _serverInfo;
    }

    void setServerInfo(ServerInfo serverInfo) {
        _serverInfo = serverInfo;
    }

    public PlaceInfo getPlaceInfo() {
        return _placeInfo;
    }

    public void setPlaceInfo(PlaceInfo placeInfo) {
        _placeInfo = placeInfo;
    }

    public ResourceInfo getResourceInfo() {
        return _placeInfo == null ? null : _placeInfo.getRootFolderInfo();
    }
}
