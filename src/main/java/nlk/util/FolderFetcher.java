package nlk.util;

import core.base.Core;
import core.base.Module;
import core.util.ProgressReporter;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.resourceManager.ResourceManagerMod;

/** Fetches places, folders and resource infos for a module, through the resource manager. */
public class FolderFetcher {
    public FolderFetcher(Core core, Module module) {
    }

    /** The PlaceInfo of every place of the server list that answers. */
    public Vector getPlaces(String user, String password, ProgressReporter progress) throws Exception {
        Vector ret = new Vector();
        for (Enumeration e = ServerList.getServerList().getPlacesList().elements(); e.hasMoreElements();) {
            try {
                ret.add(ResourceManagerMod.getPlaceInfo((ServerInfo) e.nextElement(), user, password));
            } catch (Exception x) {
                // a place that does not answer is left out
            }
        }
        return ret;
    }

    public ResourceInfo getResourceInfo(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String user, String password,
            ProgressReporter progress) throws Exception {
        return ResourceManagerMod.getResourceInfo(serverId, resourceId, user, password);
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
