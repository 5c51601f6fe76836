/*
 * Keeps the store of a place on disk and an in-memory table that maps each resource id to its name
 * and parent folder id, so that any file path can be rebuilt by walking parents up to the root.
 * init must run first: it sets the root, loads or creates the root's info, then walks every folder
 * through listFolder, which writes info for entries that have none and registers each child
 * listed. The other methods turn ids into data, info, parts and access-list files, read and write
 * serialized objects, and keep the table and the cached root listing current. All state is static
 * and shared, and the methods that change the table synchronize on the class.
 */
package nlk.resio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * The store of a place on disk: a directory per folder, each resource's main part
 * as a file named like the resource. Beside them, in the folder's ".nlk" directory:
 * each child's ResourceInfo ("name.ri"), its other parts ("name.parts/"), and the
 * folder's access list (".acl"). Files and folders put in by hand are taken in when
 * their folder is listed. In memory: the index of every id to its name and folder.
 */
public class ProjectManager {
    /**
     * Because listFolder skips every name starting with a dot, this directory is never taken in as
     * a child of its folder.
     */
    static final String META = ".nlk";
    /**
     * isFolder looks only at the major type, so a folder's minor type can be anything.
     */
    static final MIMEType FOLDER_TYPE = new MIMEType("x-nlk-project", "x-binary");
    private static File _rootDir;
    private static ObjectId _rootId;
    /**
     * Each value is a two-element array {name, parent folder id}; the root is never stored here
     * and is recognized only by comparison with _rootId.
     */
    private static Hashtable _entries = new Hashtable();
    /**
     * null means the next getCachedRootFolderTOC call lists the root again.
     */
    private static Serializable _rootTOC;

    static synchronized void init(File rootDir) throws ResioXcp {
        _rootDir = rootDir;
        // Clearing the table and cache lets a second init start from nothing instead of mixing in
        // ids from an earlier root.
        _entries = new Hashtable();
        _rootTOC = null;
        metaDir(rootDir).mkdirs();
        File rootInfo = new File(metaDir(rootDir), ".root.ri");
        // load gives null when the file is absent, so only a first run creates a root id; saving
        // it keeps the same root id across restarts.
        ResourceInfo ri = (ResourceInfo) load(rootInfo);
        if (ri == null) {
            ri = new ResourceInfo(rootDir.getName(), "", "", "", FOLDER_TYPE);
            ri.setNewResourceId(new ObjectId());
            save(rootInfo, ri);
        }
        _rootId = ri.getResourceId();
        scan(_rootId);
    }

    /**
     * Depth-first: listFolder registers a folder's children before scan descends into one, which
     * fileOf needs to resolve the child folder's path.
     */
    private static void scan(ObjectId folderId) throws ResioXcp {
        Vector toc = listFolder(folderId);
        for (int i = 0; i < toc.size(); i++) {
            ResourceInfo ri = (ResourceInfo) toc.elementAt(i);
            if (isFolder(ri))
                scan(ri.getResourceId());
        }
    }

    static File getRootDir() {
        return _rootDir;
    }

    static ObjectId getRootId() {
        return _rootId;
    }

    static File metaDir(File dir) {
        return new File(dir, META);
    }

    static boolean isFolder(ResourceInfo ri) {
        return ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project");
    }

    static boolean isMainPart(String partName) {
        return partName == null || partName.length() == 0 || partName.equals("cmap");
    }

    static boolean isKnown(ObjectId id) {
        return _rootId.equals(id) || _entries.get(id) != null;
    }

    /**
     * A null id and an id missing from the table both give ResioXcp 39.
     */
    private static Object[] entry(ObjectId id) throws ResioXcp {
        Object[] e = id == null ? null : (Object[]) _entries.get(id);
        if (e == null)
            throw new ResioXcp(39, "invalid object id: " + id);
        return e;
    }

    /**
     * Recursive through parent ids, e.g. id X with entry {"b", F} and F with entry {"a", root}
     * gives rootDir/a/b.
     */
    static File fileOf(ObjectId id) throws ResioXcp {
        if (_rootId.equals(id))
            return _rootDir;
        Object[] e = entry(id);
        return new File(fileOf((ObjectId) e[1]), (String) e[0]);
    }

    static File infoFileOf(ObjectId id) throws ResioXcp {
        // The root has no parent folder, so its info sits in its own meta directory; the leading
        // dot keeps it out of listFolder's results.
        if (_rootId.equals(id))
            return new File(metaDir(_rootDir), ".root.ri");
        Object[] e = entry(id);
        return new File(metaDir(fileOf((ObjectId) e[1])), e[0] + ".ri");
    }

    /**
     * There is no root case, so asking for the root's parts directory throws ResioXcp 39 from
     * entry.
     */
    static File partsDirOf(ObjectId id) throws ResioXcp {
        Object[] e = entry(id);
        return new File(metaDir(fileOf((ObjectId) e[1])), e[0] + ".parts");
    }

    static File aclFileOf(ObjectId folderId) throws ResioXcp {
        return new File(metaDir(fileOf(folderId)), ".acl");
    }

    static ResourceInfo copy(ResourceInfo ri) {
        try {
            return (ResourceInfo) ri.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * A missing file is not an error and gives null; any read or class failure is wrapped as
     * ResioXcp code 0.
     */
    static Object load(File f) throws ResioXcp {
        if (!f.exists())
            return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new ResioXcp(0, e);
        }
    }

    static void save(File f, Object o) throws ResioXcp {
        try {
            // Creates the meta directory when the first info of a folder is written.
            f.getParentFile().mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
            out.writeObject(o);
            out.close();
        } catch (IOException e) {
            throw new ResioXcp(0, e);
        }
    }

    /**
     * Unlike load, a missing info file is an error here (ResioXcp 39).
     */
    static ResourceInfo getResourceInfo(ObjectId id) throws ResioXcp {
        ResourceInfo ri = (ResourceInfo) load(infoFileOf(id));
        if (ri == null)
            throw new ResioXcp(39, "no resource info for " + id);
        return ri;
    }

    /** The infos of a folder's children, taking in the files and folders that have none yet. */
    static synchronized Vector listFolder(ObjectId folderId) throws ResioXcp {
        File dir = fileOf(folderId);
        if (!dir.isDirectory())
            throw new ResioXcp(39, "not a folder: " + folderId);
        File meta = metaDir(dir);
        String[] names = dir.list();
        // First pass: each visible name without "name.ri" gets new info; "map.cmap" becomes
        // x-cmap/x-storable, a directory the folder type, otherwise the type guessed from the name
        // or application/octet-stream when no guess comes back.
        for (int i = 0; i < names.length; i++) {
            if (!names[i].startsWith(".") && !new File(meta, names[i] + ".ri").exists()) {
                File f = new File(dir, names[i]);
                String type = names[i].endsWith(".cmap") ? "x-cmap/x-storable" : URLConnection.guessContentTypeFromName(names[i]);
                ResourceInfo ri = new ResourceInfo(names[i], "", "", "", f.isDirectory() ? FOLDER_TYPE
                        : new MIMEType(type == null ? "application/octet-stream" : type));
                ri.setNewResourceId(new ObjectId());
                // A folder's size counts its directory entries, including its own meta directory
                // if present; a file's size is its byte length.
                ri.setResourceSize(f.isDirectory() ? f.list().length : f.length());
                save(new File(meta, names[i] + ".ri"), ri);
            }
        }
        Vector ret = new Vector();
        String[] infos = meta.list();
        // A folder with no visible entries may have no meta directory yet, and then this gives an
        // empty list.
        if (infos == null)
            return ret;
        // Sorting the info file names orders the result by child name.
        Arrays.sort(infos);
        for (int i = 0; i < infos.length; i++) {
            // Dot names such as ".root.ri" and ".acl" and anything not ending in ".ri", such as
            // parts directories, are left out.
            if (!infos[i].startsWith(".") && infos[i].endsWith(".ri")) {
                ResourceInfo ri = (ResourceInfo) load(new File(meta, infos[i]));
                addResourceEntry(ri.getResourceId(), ri.getResourceName(), folderId);
                ret.addElement(ri);
            }
        }
        return ret;
    }

    /**
     * Scans the whole table, so it finds only children already registered by a listing or
     * addResourceEntry, in no set order.
     */
    static synchronized Vector children(ObjectId folderId) {
        Vector ret = new Vector();
        for (Enumeration e = _entries.keys(); e.hasMoreElements();) {
            Object id = e.nextElement();
            if (((Object[]) _entries.get(id))[1].equals(folderId))
                ret.addElement(id);
        }
        return ret;
    }

    /**
     * Returns the first registered child with that name, or null when none matches.
     */
    static synchronized ObjectId findByName(ObjectId folderId, String name) {
        Vector c = children(folderId);
        for (int i = 0; i < c.size(); i++)
            if (((Object[]) _entries.get(c.elementAt(i)))[0].equals(name))
                return (ObjectId) c.elementAt(i);
        return null;
    }

    /** Gives a resource or folder a new name: its file, parts and info go with it. */
    static synchronized void rename(ObjectId id, String newName) throws ResioXcp {
        // The old paths are taken before the table changes because fileOf and the others read the
        // name from the table; after the put the same calls give the new paths, under the same
        // parent.
        Object[] e = entry(id);
        if (e[0].equals(newName))
            return;
        File oldFile = fileOf(id), oldParts = partsDirOf(id), oldInfo = infoFileOf(id);
        _entries.put(id, new Object[] {newName, e[1]});
        oldFile.renameTo(fileOf(id));
        oldParts.renameTo(partsDirOf(id));
        oldInfo.renameTo(infoFileOf(id));
    }

    /**
     * Removes the ids of the whole subtree from the table, children first; no files on disk are
     * touched.
     */
    static synchronized void removeSubtree(ObjectId id) {
        Vector c = children(id);
        for (int i = 0; i < c.size(); i++)
            removeSubtree((ObjectId) c.elementAt(i));
        _entries.remove(id);
    }

    /** null for the root folder; ResioXcp 39 for an unknown id. */
    public static ObjectId getParentId(ObjectId id) throws ResioXcp {
        return _rootId.equals(id) ? null : (ObjectId) entry(id)[1];
    }

    public static ObjectId getParentIdNoXcp(ObjectId id) {
        // The root is not in the table, so it gives null here just as an unknown or null id does.
        Object[] e = id == null ? null : (Object[]) _entries.get(id);
        return e == null ? null : (ObjectId) e[1];
    }

    public static boolean cachingRootFolderTOC() {
        return true;
    }

    /**
     * The same listing is returned until markRootFolderForRecache clears it; building it also
     * takes in new files found in the root.
     */
    public static synchronized Serializable getCachedRootFolderTOC() throws ResioXcp {
        if (_rootTOC == null)
            _rootTOC = listFolder(_rootId);
        return _rootTOC;
    }

    public static synchronized void markRootFolderForRecache() {
        _rootTOC = null;
    }

    public static String getPathname(ObjectId id) throws ResioXcp {
        return fileOf(id).getPath();
    }

    public static String findPathnameNoXcp(ObjectId id) {
        try {
            return getPathname(id);
        } catch (ResioXcp e) {
            return null;
        }
    }

    public static boolean resourceFileExists(ObjectId id) {
        try {
            return fileOf(id).exists();
        } catch (ResioXcp e) {
            return false;
        }
    }

    /**
     * Writes only the info file; the id enters the table on the folder's next listing or through
     * addResourceEntry.
     */
    public static void addResourceInfoToFolder(ObjectId folderId, ResourceInfo ri) throws ResioXcp {
        save(new File(metaDir(fileOf(folderId)), ri.getResourceName() + ".ri"), ri);
    }

    public static synchronized void deleteResourceEntry(ObjectId id) {
        _entries.remove(id);
    }

    public static synchronized void addResourceEntry(ObjectId id, String name, ObjectId folderId) {
        // Replaces any entry already held for the id, which is how a re-listing updates names.
        _entries.put(id, new Object[] {name, folderId});
    }
}
