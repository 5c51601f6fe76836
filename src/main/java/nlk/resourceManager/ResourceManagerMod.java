/*
 * Answers resource events and offers static operations that route each request by place. Every
 * operation first calls placeOf. A null result means this program's own place, served directly
 * through PrivServer and WriteManager. Otherwise call turns a function name and key/value pairs
 * into a ServiceRequest and sends it to the remote place's "Resource" service. _places links
 * server ids to ServerInfo. getPlaceInfo fills it, and placeOf and idOf read it. Local writes run
 * WriteManager's begin, writePart and done in order, and remote writes mirror that with three
 * calls that pass the returned token along.
 */
package nlk.resourceManager;

import core.base.Core;
import core.base.Module;
import edu.cyverix.io.RequestSender;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.SerializingObjectFreezer;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.resourceManager.*;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.RequestHandler;
import nlk.resio.ServiceRequest;
import nlk.resio.WriteManager;
import nlk.resio.WriteToken;
import nlk.util.ServerList;

/**
 * The resource manager: answers the requests of nlk.event.resourceManager, for the place of this
 * program through its PrivServer, for any other place through RequestSender to that place's
 * ResourceService. A place is known by its server id: the one its resources carry, or its
 * ServerInfo's. Besides the account a request names, the accounts the user's profile keeps for that
 * place (RequestHandler.getAccountsList) are offered to it.
 */
public class ResourceManagerMod implements Module {
    /**
     * The MIME type that createFolder gives every new folder.
     */
    public static final MIMEType FOLDER_TYPE = new MIMEType("x-nlk-project", "x-binary");
    /**
     * Created once per class load and sent as client.id with every remote call.
     */
    private static final ObjectId CLIENT_ID = new ObjectId();
    /**
     * Maps server id to ServerInfo, filled only by getPlaceInfo and shared by all instances.
     */
    private static final Hashtable _places = new Hashtable();
    private Core _core;

    public void initialize(Core core) {
        _core = core;
    }

    public void addEvtHandlers() throws Exception {
        // initialize must run first, since this uses _core.
        _core.registerForModuleEvt(this, new ResourceEvt(), this, "handleResourceEvt", 17);
    }

    public void handleResourceEvt(ResourceEvt e) {
        // The reply class is chosen by the event class, for example GetResourceInfoEvt gets
        // GetResourceInfoRepEvt. Any other ResourceEvt gets SetResourceInfoRepEvt and reaches the
        // cast at 436. If that cast fails, the ClassCastException ends in the reply.
        ResourceRepEvt rep = e instanceof GetPlaceInfoEvt ? new GetPlaceInfoRepEvt()
                : e instanceof GetResourceEvt ? new GetResourceRepEvt()
                : e instanceof GetResourceInfoEvt ? new GetResourceInfoRepEvt()
                : e instanceof GetResourceReaderEvt ? new GetResourceReaderRepEvt()
                : e instanceof SaveResourceEvt ? new SaveResourceRepEvt() : (ResourceRepEvt) new SetResourceInfoRepEvt();
        try {
            if (e instanceof GetPlaceInfoEvt) {
                ((GetPlaceInfoRepEvt) rep)._placeInfo = getPlaceInfo(((GetPlaceInfoEvt) e)._serverInfo, e._user, e._password);
            } else if (e instanceof GetResourceEvt) {
                ResourceReader reader = getResourceReader(e._serverId, e._projectId, e._resourceId, e._user, e._password);
                try {
                    ((GetResourceRepEvt) rep)._resource = reader.readResource();
                } finally {
                    // The reader is closed even when reading fails. A GetResourceReaderEvt instead
                    // hands an open reader to the requester.
                    reader.closeResource();
                }
            } else if (e instanceof GetResourceInfoEvt) {
                ((GetResourceInfoRepEvt) rep)._resourceInfo = getResourceInfo(e._serverId, e._resourceId, e._user, e._password);
            } else if (e instanceof GetResourceReaderEvt) {
                ((GetResourceReaderRepEvt) rep)._resourceReader = getResourceReader(e._serverId, e._projectId, e._resourceId, e._user, e._password);
            } else if (e instanceof SaveResourceEvt) {
                SaveResourceEvt s = (SaveResourceEvt) e;
                ((SaveResourceRepEvt) rep)._resourceInfo = saveResource(s._serverId, s._projectId, s._resourceInfo, s._resource, s._user, s._password);
            } else {
                SetResourceInfoEvt s = (SetResourceInfoEvt) e;
                // For the local place, the info is set and then the service is told it changed.
                // For a remote place, both happen through setResourceInfo.
                if (placeOf(s._serverId) == null) {
                    PrivServer.getPrivServer().setResourceInfo(s._projectId, s._resourceId, s._resourceInfo);
                    PrivServer.getPrivServer().notifyServiceResourceInfoChanged(s._projectId, s._resourceId, null);
                } else
                    call(s._serverId, s._user, s._password, "setResourceInfo", "resource.id", s._resourceId, "resource.info", s._resourceInfo);
            }
        } catch (Exception x) {
            // Every failure is stored in the reply, and the reply is sent in every case.
            rep._exception = ResioXcp.convertToResio(x);
        }
        e.reply(rep);
    }

    /** The place's server, or null for the place of this program. */
    public static ServerInfo placeOf(ObjectId serverId) throws ResioXcp {
        // A null id or this program's own id means the local place. This is checked before any
        // lookup.
        if (serverId == null || serverId.equals(PrivServer.getPrivServer().getServerId()))
            return null;
        ServerInfo si = (ServerInfo) _places.get(serverId);
        // After the cache comes the server list, matched by string form: the id's toString must
        // equal the ServerInfo's getServerId. A match found here is not cached.
        for (Enumeration e = ServerList.getServerList().getPlacesList().elements(); si == null && e.hasMoreElements();) {
            ServerInfo next = (ServerInfo) e.nextElement();
            if (serverId.toString().equals(next.getServerId()))
                si = next;
        }
        if (si == null)
            throw new ResioXcp(39, "no known place has the id " + serverId);
        return si;
    }

    /** Sends a request ("function.name" then keys and values) to the place's ResourceService. */
    public static Object call(ServerInfo si, String user, String password, Object... kv) throws ResioXcp {
        // kv has the function name first, then key/value pairs, so its length must be odd. For
        // example ("getResourceInfo", "resource.id", id) gives {function.name=getResourceInfo,
        // resource.id=id}. Null values are skipped because a Hashtable cannot hold them.
        Hashtable h = new Hashtable();
        h.put("function.name", kv[0]);
        for (int i = 1; i < kv.length; i += 2)
            if (kv[i + 1] != null)
                h.put(kv[i], kv[i + 1]);
        // The caller's own account comes first, then the accounts the profile keeps for the place,
        // if its id is known.
        Vector accounts = new Vector();
        accounts.add(pair(user, password));
        ObjectId id = idOf(si);
        if (id != null)
            accounts.addAll(RequestHandler.getAccountsList(id));
        // The 5 is the protocol version sent as the ServiceRequest's developer client version.
        ServiceRequest r = new ServiceRequest(h, 5);
        r.put("client.id", CLIENT_ID);
        r.put("accounts.list", accounts);
        try {
            return RequestSender.sendServiceRequest(RequestHandler.hostOf(si), "Resource", r);
        } catch (Exception e) {
            throw ResioXcp.convertToResio(e);
        }
    }

    /** The place's id: the one its root folder gave (getPlaceInfo), else its ServerInfo's; null while not known. */
    private static ObjectId idOf(ServerInfo si) {
        // This is a reverse lookup through _places by ServerInfo equality, linear in the number of
        // cached places.
        for (Enumeration e = _places.keys(); e.hasMoreElements();) {
            ObjectId id = (ObjectId) e.nextElement();
            if (si.equals(_places.get(id)))
                return id;
        }
        return si.getServerId() == null ? null : new ObjectId(si.getServerId());
    }

    /**
     * A two-element Vector [account, password], the shape of each accounts.list entry.
     */
    private static Vector pair(String account, String password) {
        Vector ret = new Vector();
        ret.add(account);
        ret.add(password);
        return ret;
    }

    private static Object call(ObjectId serverId, String user, String password, Object... kv) throws ResioXcp {
        // Callers reach this only after placeOf has returned a remote place.
        return call(placeOf(serverId), user, password, kv);
    }

    public static PlaceInfo getPlaceInfo(ServerInfo si, String user, String password) throws ResioXcp {
        // The root folder's cached server id becomes the key for this ServerInfo, so resources
        // carrying that id are routed back here.
        ResourceInfo root = (ResourceInfo) call(si, user, password, "getRootResourceInfo");
        _places.put(root.getCachedServerId(), si);
        return new PlaceInfo(si, root);
    }

    public static Vector getFolderTOC(ObjectId serverId, ObjectId folderId, String user, String password) throws ResioXcp {
        if (placeOf(serverId) == null)
            return PrivServer.getPrivServer().getFolderTOC(folderId);
        Vector toc = (Vector) call(serverId, user, password, "getFolderTOC", "folder.id", folderId);
        for (int i = 0; i < toc.size(); i++)
            ((ResourceInfo) toc.get(i)).setCachedIds(serverId, folderId);
        return toc;
    }

    public static ResourceInfo getResourceInfo(ObjectId serverId, ObjectId resourceId, String user, String password) throws ResioXcp {
        if (placeOf(serverId) == null)
            return PrivServer.getPrivServer().getResourceInfo(resourceId);
        return (ResourceInfo) call(serverId, user, password, "getResourceInfo", "resource.id", resourceId);
    }

    /** The infos from the resource up to its place's root folder. */
    public static Vector getPathToResource(ObjectId serverId, ObjectId resourceId, String user, String password) throws ResioXcp {
        if (placeOf(serverId) == null)
            return PrivServer.getPrivServer().getResourceInfoPathToResource(null, resourceId);
        return (Vector) call(serverId, user, password, "getResourceInfoPathToResource", "resource.id", resourceId);
    }

    public static ResourceReader getResourceReader(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String user,
            String password) throws ResioXcp {
        ServerInfo si = placeOf(serverId);
        if (si == null)
            return PrivServer.getPrivServer().getResourceReader(folderId, resourceId, "");
        ResourceReader ret = (ResourceReader) call(si, user, password, "GetResourceReader", "folder.id", folderId, "resource.id",
                resourceId, "part.name", "");
        // The remote reader is given its place and the credentials for its later reads.
        ret.setPlace(si, user, password);
        return ret;
    }

    public static ResourceInfo createFolder(ObjectId serverId, ObjectId parentId, String name, String user, String password)
            throws ResioXcp {
        ResourceInfo ri = new ResourceInfo(name, "", user, user, FOLDER_TYPE);
        if (placeOf(serverId) == null) {
            ri = PrivServer.getPrivServer().createFolder(parentId, ri, null);
            // The service is notified with the id that createFolder returned.
            PrivServer.getPrivServer().notifyServiceResourceAdded(parentId, ri.getResourceId(), null);
            return ri;
        }
        return (ResourceInfo) call(serverId, user, password, "createFolder", "folder.id", parentId, "resource.info", ri);
    }

    /** Stores the resource, serialized, as the main part; a new resource gets its id first, so that it is stored with it. */
    public static ResourceInfo saveResource(ObjectId serverId, ObjectId folderId, ResourceInfo ri, Resource res, String user,
            String password) throws Exception {
        if (ri.getResourceId() == null)
            ri.setNewResourceId(new ObjectId());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new SerializingObjectFreezer(bytes).saveObjectAsNew(res);
        return saveBytes(serverId, folderId, ri, bytes.toByteArray(), user, password);
    }

    /** Stores the data as the main part of a resource of the folder: a new one, or the one of the info's id. */
    public static ResourceInfo saveBytes(ObjectId serverId, ObjectId folderId, ResourceInfo ri, byte[] data, String user,
            String password) throws ResioXcp {
        String type = ri.getResourceMIMETypeRef().toString();
        ResourceInfo ret;
        // A local write passes null to doneWritingResource, so no part is deleted.
        if (placeOf(serverId) == null) {
            PrivServer ps = PrivServer.getPrivServer();
            WriteToken t = WriteManager.beginWritingResource(folderId, ri);
            WriteManager.writePart(t, "", type, data);
            ret = WriteManager.doneWritingResource(t, null);
            // serverId is replaced by the local id, so the ids cached at 584 name this place even
            // when the caller passed null.
            serverId = ps.getServerId();
            ps.notifyServiceResourceAdded(folderId, ret.getResourceId(), null);
        } else {
            // The token returned here identifies the write in the next two calls.
            WriteToken t = (WriteToken) call(serverId, user, password, "BeginWritingResource", "folder.id", folderId, "resource.info", ri);
            call(serverId, user, password, "writePart", "write.token", t, "part.name", "", "mime.typeStr", type, "data", data);
            ret = (ResourceInfo) call(serverId, user, password, "doneWritingResource", "write.token", t);
        }
        ret.setCachedIds(serverId, folderId);
        return ret;
    }

    public String getName() {
        return "Resource Manager";
    }

    public String getVersion() {
        return "1.0";
    }

    public String getDescription() {
        return "Reads and stores the resources of the places";
    }

    public String getAuthorAddress() {
        return "";
    }

    /**
     * This and the other empty callbacks below show that the module registers no types, menus or
     * instances and needs no cleanup. okToTerminate always allows termination.
     */
    public void registerDSTypes() {
    }

    public void registerPopupTypes() {
    }

    public void addMenus() {
    }

    public void addDSInstances() {
    }

    public void getFromCore() {
    }

    public void initCompleted() {
    }

    public boolean okToTerminate() {
        return true;
    }

    public void preliminaryCleanup() {
    }

    public void finalCleanup() {
    }
}
