/*
 * Implements the place's storage as a process-wide singleton: init builds it from the settings and
 * the store directory, and the instance methods map folders and resources to files through
 * ProjectManager. Read tokens let a caller open a part once and read it in pieces, each token
 * remembering its position; locks go to the ResourceLockManager. Change notices are queued per
 * client in _messages and handed over when that client polls getMessages. Several methods take a
 * folder id they do not use and find a resource by its own id alone.
 */
package nlk.resio;

import edu.cyverix.utils.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;

/**
 * The place of this program: its folders, resources, parts, access lists and locks,
 * kept in the store directory that the setting "place.dir" names in the working directory.
 * Its locks are kept there too. Watchers of the place (the clients that poll) are told of each change by a message.
 */
public class PrivServer {
    /**
     * Set only when init finishes, so it is null before then.
     */
    private static PrivServer _privServer;
    /**
     * Set first in init, so getAppSettings works even if init fails later.
     */
    private static AppSettings _settings;
    private File _workingDirectory;
    private ObjectId _serverId;
    private ResourceLockManager _resourceLockManager;
    /**
     * Maps a token id to its ResourceToken; entries are added by getResourceReader and kept until
     * releaseResourceToken.
     */
    private Hashtable _readTokens = new Hashtable();
    /**
     * Maps a client id to the list of messages not yet fetched; a client is entered by its first
     * getMessages call.
     */
    private Hashtable _messages = new Hashtable();

    /** Opens (or makes) the store; a new one gets the settings' first user ("place.admin") as administrator, and guest may read. */
    public static synchronized void init(File workingDirectory, AppSettings settings) throws IOException, ResioXcp {
        _settings = settings;
        PrivServer ps = new PrivServer();
        ps._workingDirectory = workingDirectory;
        // The store lives in the directory named by place.dir, default "place", inside the working
        // directory.
        File root = new File(workingDirectory, settings.getProperty("place.dir", "place"));
        // ProjectManager must be set up on the root before any of its paths or ids are used below.
        ProjectManager.init(root);
        File meta = ProjectManager.metaDir(root);
        File idFile = new File(meta, "server.id");
        File users = new File(meta, "users.txt");
        // No id file means a new store: it gets a fresh id, a users file holding the place.admin
        // line, and a root access list. place.admin must contain ':', and the part before the
        // first one becomes the administrator.
        if (!idFile.exists()) {
            write(idFile, new ObjectId().toString());
            String admin = settings.getProperty("place.admin");
            write(users, admin + "\n");
            ProjectAclInfo acl = new ProjectAclInfo();
            acl.addPrincipal(ProjectAclInfo.ADMIN, admin.substring(0, admin.indexOf(':')));
            acl.addPrincipal("read", "guest");
            ProjectManager.save(ProjectManager.aclFileOf(ProjectManager.getRootId()), acl);
        }
        // The id is read back from the file for new and existing stores alike, trimmed of
        // surrounding whitespace.
        byte[] id = new byte[(int) idFile.length()];
        FileInputStream in = new FileInputStream(idFile);
        in.read(id);
        in.close();
        ps._serverId = new ObjectId(new String(id, "UTF-8").trim());
        Authentication.setDirectory(users);
        // lock.timeout defaults to "120000"; locks are kept in the locks folder of the meta
        // directory.
        ps._resourceLockManager = new ResourceLockManager(Long.parseLong(settings.getProperty("lock.timeout", "120000")), new File(meta, "locks"));
        _privServer = ps;
    }

    private static void write(File f, String s) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(s.getBytes("UTF-8"));
        out.close();
    }

    public static PrivServer getPrivServer() {
        return _privServer;
    }

    public static AppSettings getAppSettings() {
        return _settings;
    }

    /**
     * Needs init to have run.
     */
    public static String getWorkingDirectory() {
        return _privServer._workingDirectory.getPath();
    }

    public ResourceLockManager getResourceLockManager() {
        return _resourceLockManager;
    }

    public ObjectId getServerId() {
        return _serverId;
    }

    public ObjectId getRootFolderId() throws ResioXcp {
        return ProjectManager.getRootId();
    }

    public ResourceInfo getRootResourceInfo() throws ResioXcp {
        return getResourceInfo(getRootFolderId());
    }

    public Vector getRootFolderTOC() throws ResioXcp {
        return getFolderTOC(getRootFolderId());
    }

    public Vector getFolderTOC(ObjectId folderId) throws ResioXcp {
        Vector toc = ProjectManager.listFolder(folderId);
        // Each entry gets this server's id and the listed folder's id as its cached ids.
        for (int i = 0; i < toc.size(); i++)
            ((ResourceInfo) toc.get(i)).setCachedIds(_serverId, folderId);
        return toc;
    }

    public ResourceInfo getResourceInfo(ObjectId id) throws ResioXcp {
        ResourceInfo ri = ProjectManager.getResourceInfo(id);
        ObjectId parent = ProjectManager.getParentIdNoXcp(id);
        // A resource with no parent, the root, is given its own id as folder id.
        ri.setCachedIds(_serverId, parent == null ? id : parent);
        return ri;
    }

    public ResourceInfo getResourceInfo(ObjectId folderId, ObjectId id) throws ResioXcp {
        // Unlike the one-argument form, this does not set the cached ids, and folderId is not
        // used.
        return ProjectManager.getResourceInfo(id);
    }

    /** From the resource up to the root folder. */
    public Vector getResourceInfoPathToResource(ObjectId folderId, ObjectId id) throws ResioXcp {
        Vector ret = new Vector();
        // For root/A/m the result is m, A, root: the walk stops when no parent is found.
        for (ObjectId i = id; i != null; i = ProjectManager.getParentIdNoXcp(i))
            ret.addElement(getResourceInfo(i));
        return ret;
    }

    public ResourceInfo createFolder(ObjectId parentId, ResourceInfo resourceInfo, ProjectAclInfo projectAclInfo) throws ResioXcp {
        File dir = new File(ProjectManager.fileOf(parentId), resourceInfo.getResourceName());
        // Fails with code 41 when the name is taken on disk or the directory cannot be made.
        if (dir.exists() || !dir.mkdir())
            throw new ResioXcp(41, "cannot make folder " + dir);
        ResourceInfo ri = ProjectManager.copy(resourceInfo);
        // The copy gets a fresh id and size 0, whatever the caller passed.
        ri.setNewResourceId(new ObjectId());
        ri.setResourceSize(0);
        ProjectManager.addResourceInfoToFolder(parentId, ri);
        ProjectManager.addResourceEntry(ri.getResourceId(), ri.getResourceName(), parentId);
        // Without a list of its own, the folder uses that of the nearest folder above it, through
        // getProjectACL.
        if (projectAclInfo != null)
            ProjectManager.save(ProjectManager.aclFileOf(ri.getResourceId()), projectAclInfo);
        return ri;
    }

    public void determineFolderSize(ResourceInfo folderInfo) throws ResioXcp {
        // The size of a folder is its entry count, not bytes: three entries give size 3.
        folderInfo.setResourceSize(getFolderTOC(folderInfo.getResourceId()).size());
        ProjectManager.save(ProjectManager.infoFileOf(folderInfo.getResourceId()), folderInfo);
    }

    public void setResourceInfo(ObjectId folderId, ObjectId id, ResourceInfo resourceInfo) throws ResioXcp {
        ResourceInfo old = getResourceInfo(id);
        ResourceInfo ri = ProjectManager.copy(resourceInfo);
        // The stored info keeps the resource's id and size; only the caller's other fields,
        // including the name, are applied.
        ri.setNewResourceId(id);
        ri.setResourceSize(old.getResourceSize());
        ProjectManager.rename(id, ri.getResourceName());
        ProjectManager.save(ProjectManager.infoFileOf(id), ri);
    }

    public void deleteResourceFromFolder(ObjectId folderId, ObjectId id) throws ResioXcp {
        // Removes the parts directory, the info file and the main file or folder tree, then the
        // subtree's entries from ProjectManager; folderId is not used.
        delete(ProjectManager.partsDirOf(id));
        ProjectManager.infoFileOf(id).delete();
        delete(ProjectManager.fileOf(id));
        ProjectManager.removeSubtree(id);
    }

    public void deleteFolder(ObjectId folderId) throws ResioXcp {
        // A folder is removed like any resource, with everything below it.
        deleteResourceFromFolder(null, folderId);
    }

    private static void delete(File f) {
        File[] c = f.listFiles();
        // listFiles is null for plain files and missing paths, which are simply deleted.
        for (int i = 0; c != null && i < c.length; i++)
            delete(c[i]);
        f.delete();
    }

    public ObjectId findConflictingResourceId(ObjectId dstFolderId, ResourceInfo resourceInfo) {
        return ProjectManager.findByName(dstFolderId, resourceInfo.getResourceName());
    }

    /** Copies or moves a resource (a folder with all it holds) into the folder, replacing the conflicting one when allowed. */
    public ResourceInfo copyOrMoveResource(ObjectId srcId, ObjectId dstFolderId, ResourceInfo dstInfo, ObjectId conflictId,
            boolean overwrite, boolean isCopy) throws ResioXcp {
        ResourceInfo src = getResourceInfo(srcId);
        String name = dstInfo != null ? dstInfo.getResourceName() : src.getResourceName();
        // Checked before anything is deleted, so overwriting a resource with itself cannot remove
        // the source.
        if (conflictId != null && conflictId.equals(srcId))
            throw new ResioXcp(41, name + " is already there");
        // When overwrite is allowed, the conflicting resource is deleted first; otherwise the call
        // fails with code 41.
        if (conflictId != null) {
            if (!overwrite)
                throw new ResioXcp(41, name + " exists");
            deleteResourceFromFolder(dstFolderId, conflictId);
        }
        // A copy takes the caller's info when given, else the source's.
        if (isCopy)
            return copyTree(srcId, dstFolderId, dstInfo != null ? dstInfo : src);
        // The old file, parts and info paths are taken before the entry moves, because after
        // addResourceEntry the same id resolves to the new folder.
        File file = ProjectManager.fileOf(srcId), parts = ProjectManager.partsDirOf(srcId), info = ProjectManager.infoFileOf(srcId);
        ProjectManager.addResourceEntry(srcId, name, dstFolderId);
        ProjectManager.metaDir(ProjectManager.fileOf(dstFolderId)).mkdirs();
        // The main file or folder and the parts directory are renamed to their new paths; the old
        // info file is dropped and the info is added to the destination folder.
        file.renameTo(ProjectManager.fileOf(srcId));
        parts.renameTo(ProjectManager.partsDirOf(srcId));
        info.delete();
        ProjectManager.addResourceInfoToFolder(dstFolderId, src);
        return src;
    }

    private ResourceInfo copyTree(ObjectId srcId, ObjectId dstFolderId, ResourceInfo info) throws ResioXcp {
        ResourceInfo src = getResourceInfo(srcId);
        // Children are listed before the copy's own entry is added.
        Vector children = ProjectManager.isFolder(src) ? getFolderTOC(srcId) : null;
        ResourceInfo ri = ProjectManager.copy(info);
        ri.setNewResourceId(new ObjectId());
        // The copy gets a new id but keeps the source's size.
        ri.setResourceSize(src.getResourceSize());
        ObjectId id = ri.getResourceId();
        ProjectManager.addResourceEntry(id, ri.getResourceName(), dstFolderId);
        if (children != null) {
            ProjectManager.fileOf(id).mkdirs();
            // A folder copy gets its own access list only if the source had one; copyFile skips a
            // missing file, so an inherited list stays inherited.
            copyFile(ProjectManager.aclFileOf(srcId), ProjectManager.aclFileOf(id));
            for (int i = 0; i < children.size(); i++) {
                ResourceInfo child = (ResourceInfo) children.elementAt(i);
                // Each child is copied under the new folder with its own info, recursively.
                copyTree(child.getResourceId(), id, child);
            }
        } else {
            copyFile(ProjectManager.fileOf(srcId), ProjectManager.fileOf(id));
            // A resource copy takes its main file and every part file.
            File[] parts = ProjectManager.partsDirOf(srcId).listFiles();
            for (int i = 0; parts != null && i < parts.length; i++)
                copyFile(parts[i], new File(ProjectManager.partsDirOf(id), parts[i].getName()));
        }
        ProjectManager.addResourceInfoToFolder(dstFolderId, ri);
        return ri;
    }

    private static void copyFile(File src, File dst) throws ResioXcp {
        // A missing source is not an error: nothing is copied.
        if (!src.exists())
            return;
        try {
            dst.getParentFile().mkdirs();
            FileInputStream in = new FileInputStream(src);
            FileOutputStream out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            in.close();
            out.close();
        } catch (IOException e) {
            throw new ResioXcp(0, e);
        }
    }

    /** The access list in force on a folder: its own, or that of the nearest folder above that has one. */
    public ProjectAclInfo getProjectAclInfo(ObjectId folderId) throws ResioXcp {
        return getProjectACL(folderId).getProjectAclInfo();
    }

    public ProjectACL getProjectACL(ObjectId folderId) throws ResioXcp {
        // Walks up from the folder until an access list file loads; a new store's root gets one in
        // init, so the walk ends at the root if no nearer folder has one.
        for (ObjectId id = folderId; ; id = ProjectManager.getParentId(id)) {
            ProjectAclInfo acl = (ProjectAclInfo) ProjectManager.load(ProjectManager.aclFileOf(id));
            if (acl != null)
                return new ProjectACL(acl);
        }
    }

    /** What a new folder in this one gets. */
    public ProjectAclInfo getDefaultProjectAclInfo(ObjectId folderId) throws ResioXcp {
        // A new folder inherits the list in force on its parent.
        return getProjectAclInfo(folderId);
    }

    public void setProjectAclInfo(ObjectId folderId, ProjectAclInfo projectAclInfo, int clientVersion) throws ResioXcp {
        // Writes the folder's own list, so from then on it no longer inherits; clientVersion is
        // not used.
        ProjectManager.save(ProjectManager.aclFileOf(folderId), projectAclInfo);
    }

    public EffectivePermissions getEffectivePermissions(ObjectId folderId, ProjectAclInfo projectAclInfo) throws ResioXcp {
        // A given list takes precedence over the stored one.
        return new EffectivePermissions(projectAclInfo != null ? projectAclInfo : getProjectAclInfo(folderId));
    }

    public EffectivePermissions getEffectivePermissionsForNewFolder(ObjectId folderId, ProjectAclInfo projectAclInfo) throws ResioXcp {
        return new EffectivePermissions(projectAclInfo != null ? projectAclInfo : getDefaultProjectAclInfo(folderId));
    }

    public ResourceReader getResourceReader(ObjectId folderId, ObjectId id, String partName) throws ResioXcp {
        // isMainPart decides between the resource's main file and a named file in its parts
        // directory.
        File f = ProjectManager.isMainPart(partName) ? ProjectManager.fileOf(id) : new File(ProjectManager.partsDirOf(id), partName);
        // A missing part, or a main part that is a folder, fails with code 39.
        if (!f.isFile())
            throw new ResioXcp(39, "no part '" + partName + "' in " + id);
        ObjectId tokenId = new ObjectId();
        // Each call makes a new token, which stays in the table until releaseResourceToken.
        _readTokens.put(tokenId, new ResourceToken(folderId, id, partName, f));
        return new ResourceReader(tokenId, getResourceInfo(id));
    }

    public ResourceToken getResourceToken(ObjectId tokenId) {
        return tokenId == null ? null : (ResourceToken) _readTokens.get(tokenId);
    }

    private ResourceToken token(ObjectId tokenId) throws ResioXcp {
        ResourceToken t = getResourceToken(tokenId);
        // An unknown or null token id fails with code 39.
        if (t == null)
            throw new ResioXcp(39, "no such token: " + tokenId);
        return t;
    }

    public long getResourceLength(ObjectId tokenId) throws ResioXcp {
        return token(tokenId)._file.length();
    }

    public byte[] readResourceBytes(ObjectId tokenId) throws ResioXcp {
        ResourceToken t = token(tokenId);
        // Reads everything from the token's position to the end of the file.
        return readResourceBytes(tokenId, (int) (t._file.length() - t._position));
    }

    public byte[] readResourceBytes(ObjectId tokenId, int len) throws ResioXcp {
        ResourceToken t = token(tokenId);
        try {
            // The file is opened and closed on each call; only the position lives in the token.
            RandomAccessFile f = new RandomAccessFile(t._file, "r");
            try {
                // The length is clamped to what remains: with 10000 bytes, position 8192 and len
                // 8192, 1808 bytes are read and the position becomes 10000; the next call returns
                // an empty array.
                byte[] buf = new byte[(int) Math.max(0, Math.min(len, f.length() - t._position))];
                f.seek(t._position);
                f.readFully(buf);
                t._position += buf.length;
                return buf;
            } finally {
                f.close();
            }
        } catch (IOException e) {
            throw new ResioXcp(0, e);
        }
    }

    public void releaseResourceToken(ObjectId tokenId) {
        _readTokens.remove(tokenId);
    }

    /** The older way of writing: appends to the main part of the write the token names. */
    public void writeResourceBytes(ObjectId tokenId, byte[] bytes, int offset, int len) throws ResioXcp {
        // A null part name is passed to WriteManager for the main part.
        WriteManager.appendPart(tokenId, null, bytes, offset, len);
    }

    /** The parts of a resource and their sizes; the main part is "". */
    public Hashtable getResourceParts(ObjectId id) throws ResioXcp {
        Hashtable ret = new Hashtable();
        File main = ProjectManager.fileOf(id);
        // A folder's main path is a directory, so it gets no "" entry.
        if (main.isFile())
            ret.put("", new Long(main.length()));
        File[] parts = ProjectManager.partsDirOf(id).listFiles();
        for (int i = 0; parts != null && i < parts.length; i++)
            ret.put(parts[i].getName(), new Long(parts[i].length()));
        return ret;
    }

    public void unlockResource(LockToken lockToken) {
        _resourceLockManager.releaseLock(lockToken);
    }

    public void transferResourceLock(LockToken lockToken, ObjectId newClientId) {
        _resourceLockManager.transferLock(lockToken, newClientId);
    }

    /** The messages queued for a client since it last polled; from its first poll on it is told of every change. */
    public synchronized Vector getMessages(ObjectId clientId) {
        // The client's list is swapped for a new empty one and the old one is returned. On a first
        // poll there is no old list, so an empty Vector comes back and the client is registered; a
        // null client id gets an empty Vector and is never registered.
        Vector ret = clientId == null ? null : (Vector) _messages.put(clientId, new Vector());
        return ret == null ? new Vector() : ret;
    }

    /**
     * Synchronized with getMessages, so no message falls between a swap and an add.
     */
    private synchronized void notify(String what, ObjectId folderId, ObjectId id) {
        Hashtable msg = new Hashtable();
        msg.put("message.type", what);
        if (folderId != null)
            msg.put("folder.id", folderId);
        if (id != null)
            msg.put("resource.id", id);
        // The same Hashtable goes to every registered client. A client that has not polled yet
        // gets none, and each list grows until its client polls again.
        for (Enumeration e = _messages.elements(); e.hasMoreElements();)
            ((Vector) e.nextElement()).addElement(msg);
    }

    public void notifyServiceResourceAdded(ObjectId folderId, ObjectId id, Hashtable vars) {
        notify("ResourceAdded", folderId, id);
    }

    public void notifyServiceResourceModified(ObjectId folderId, ObjectId id, Hashtable vars) {
        notify("ResourceModified", folderId, id);
    }

    public void notifyServiceResourceReplaced(ObjectId folderId, ObjectId id, Hashtable vars) {
        notify("ResourceReplaced", folderId, id);
    }

    public void notifyServiceResourceInfoChanged(ObjectId folderId, ObjectId id, Hashtable vars) {
        notify("ResourceInfoChanged", folderId, id);
    }

    public void notifyServiceResourceDeleted(ObjectId folderId, ObjectId id, boolean isFolder, Hashtable vars) {
        // isFolder picks "FolderDeleted" over "ResourceDeleted".
        notify(isFolder ? "FolderDeleted" : "ResourceDeleted", folderId, id);
    }

    public void notifyServiceResourceDeleted(ObjectId folderId, ObjectId id, Hashtable vars) {
        notify("ResourceDeleted", folderId, id);
    }

    public void notifyServiceResourceMoved(ObjectId oldFolderId, ObjectId newFolderId, ObjectId id, Hashtable vars) {
        // Only the new folder is recorded; the old one is dropped.
        notify("ResourceMoved", newFolderId, id);
    }

    public void notifyServiceResourceRead(ObjectId folderId, ObjectId id, Hashtable vars) {
        notify("ResourceRead", folderId, id);
    }

    public void notifyServiceResourceReaderRequested(ObjectId folderId, ObjectId id, Hashtable vars) {
        notify("ResourceReaderRequested", folderId, id);
    }

    public void notifyServiceProjectAclModified(ObjectId folderId) {
        notify("ProjectAclModified", folderId, null);
    }

    // What the index of the place asks of it.
    public boolean isRemote() {
        // Only the exact value "true" counts.
        return "true".equals(getSetting("place.remote"));
    }

    public String getSetting(String key) {
        return _settings.getProperty(key);
    }

    public String getServerIdStr() {
        return _serverId.toString();
    }

    public String getServerName() {
        return getSetting("server.name");
    }

    public String getServerIPAddr() {
        try {
            return java.net.InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            // Falls back to the loopback address when the local host name cannot be resolved.
            return "127.0.0.1";
        }
    }

    public ResourceReader getResourceReader(ObjectId folderId, ObjectId id) throws ResioXcp {
        return getResourceReader(folderId, id, "");
    }

    public ResourceReader getResourceReader(ObjectId folderId, ObjectId id, String hint, boolean useCachedData) throws ResioXcp {
        // hint and useCachedData are ignored; the main part is always read.
        return getResourceReader(folderId, id, "");
    }

    /** The full paths of the resource and of the folders above it, the root's last. */
    public Vector getFolderPathToResource(ObjectId folderId, ObjectId id) throws ResioXcp {
        Vector ret = new Vector();
        for (ObjectId i = id; i != null; i = ProjectManager.getParentIdNoXcp(i))
            ret.addElement(ProjectManager.fileOf(i).getPath());
        return ret;
    }

    /** The ids of the folders that hold the resource, from its own folder up to the root. */
    public Vector getFolderIdPathToResource(ObjectId folderId, ObjectId id) throws ResioXcp {
        Vector ret = new Vector();
        // Starts at the parent, so the resource itself is not listed: for root/A/m the result is
        // the ids of A and root.
        for (ObjectId i = ProjectManager.getParentIdNoXcp(id); i != null; i = ProjectManager.getParentIdNoXcp(i))
            ret.addElement(i);
        return ret;
    }

    /** The names of the knowledge models that hold the resource, the nearest first. */
    public Vector getKnowledgeModelPathToResource(ObjectId folderId, ObjectId id) throws ResioXcp {
        Vector ret = new Vector();
        for (ObjectId i = ProjectManager.getParentIdNoXcp(id); i != null; i = ProjectManager.getParentIdNoXcp(i)) {
            ResourceInfo ri = getResourceInfo(i);
            // Only ancestors whose minor MIME type is x-nlk-knowledgemodel are named.
            if (ri.getResourceMIMETypeRef().getMinorType().equals("x-nlk-knowledgemodel"))
                ret.addElement(ri.getResourceName());
        }
        return ret;
    }
}
