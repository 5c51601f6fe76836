package nlk.util;

import core.base.BaseEvt;
import core.base.Core;
import core.base.Module;
import core.util.EventSynchronizer;
import core.util.ProgressReporter;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.ResourceRepEvt;
import nlk.resourceManager.ResourceManagerMod;

/** Fetches places, folders and resource infos for a module, through the resource manager. */
public class FolderFetcher {
    private final Core _core;
    private final Module _module;

    public FolderFetcher(Core core, Module module) {
        _core = core;
        _module = module;
    }

    private ResourceRepEvt ask(BaseEvt request, ResourceRepEvt expected) throws Exception {
        EventSynchronizer sync = new EventSynchronizer(_core, _module);
        sync.addEventToPost(request);
        sync.addExpectedReplyEvent(expected);
        sync.go(0, 17);
        ResourceRepEvt rep = (ResourceRepEvt) sync.getReplyEvent();
        if (rep._exception != null)
            throw rep._exception;
        return rep;
    }

    /** The PlaceInfo of every place of the server list that answers. */
    public Vector getPlaces(String user, String password, ProgressReporter progress) throws Exception {
        Vector ret = new Vector();
        for (Enumeration e = ServerList.getServerList().getPlacesList().elements(); e.hasMoreElements();) {
            try {
                ret.add(((GetPlaceInfoRepEvt) ask(new GetPlaceInfoEvt(_module, (ServerInfo) e.nextElement(), user, password, progress),
                        new GetPlaceInfoRepEvt()))._placeInfo);
            } catch (Exception x) {
                // a place that does not answer is left out
            }
        }
        return ret;
    }

    public ResourceInfo getResourceInfo(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String user, String password,
            ProgressReporter progress) throws Exception {
        return ((GetResourceInfoRepEvt) ask(new GetResourceInfoEvt(_module, serverId, folderId, resourceId, user, password, progress),
                new GetResourceInfoRepEvt()))._resourceInfo;
    }

    public Vector getFolderTOC(ObjectId serverId, ObjectId folderId, String user, String password, ProgressReporter progress)
            throws Exception {
        return ResourceManagerMod.getFolderTOC(serverId, folderId, user, password);
    }

    /** The resource's info, then its folder's, and so on up to its place's root folder. */
    public Vector getParentResourceInfos(ObjectId serverId, ObjectId folderId, ObjectId resourceId) throws Exception {
        return ResourceManagerMod.getPathToResource(serverId, resourceId, "guest", "guest");
    }
}
