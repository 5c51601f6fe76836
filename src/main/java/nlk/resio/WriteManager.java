/*
 * Stages each write in a directory named after its WriteToken under the place's meta directory,
 * and records it in the shared _writeInfos table. The calls must come in order:
 * beginWritingResource or beginReplacingResource first, then any number of writePart or appendPart
 * calls, then doneWritingResource. That last call moves every staged file into place and records
 * the resource's info in its folder. Writes to a part append, so parts can be sent in pieces.
 */
package nlk.resio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.base.ExtDate;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Writes of resources: the parts sent are gathered in a folder of their own and
 * put in place only when the write is done.
 */
public class WriteManager {
    /**
     * Maps WriteToken to WriteInfo. An entry lives from begin until doneWritingResource removes
     * it, and unknown tokens are refused by getWriteInfo.
     */
    static Hashtable _writeInfos = new Hashtable();

    public static WriteToken beginWritingResource(ObjectId folderId, ResourceInfo resourceInfo) throws ResioXcp {
        if (!ProjectManager.fileOf(folderId).isDirectory())
            throw new ResioXcp(39, "not a folder: " + folderId);
        // The id, size and time are set on ri, the result of ProjectManager.copy, never on the
        // argument itself.
        ResourceInfo ri = ProjectManager.copy(resourceInfo);
        if (ri.getResourceId() == null)
            ri.setNewResourceId(new ObjectId());
        ObjectId other = ProjectManager.findByName(folderId, ri.getResourceName());
        // A name already used by a different id in the folder fails with 41. The same id is
        // allowed, so a resource can be rewritten under its own name.
        if (other != null && !other.equals(ri.getResourceId()))
            throw new ResioXcp(41, ri.getResourceName() + " is already used in the folder");
        WriteToken ret = new WriteToken();
        // The token's string form names the staging directory, so concurrent writes never share
        // one.
        File tempDir = new File(ProjectManager.metaDir(ProjectManager.getRootDir()), "writes/" + ret);
        tempDir.mkdirs();
        _writeInfos.put(ret, new WriteInfo(folderId, ri, tempDir));
        return ret;
    }

    public static WriteToken beginReplacingResource(ResourceInfo resourceInfo, ObjectId preservedId) throws ResioXcp {
        ResourceInfo ri = ProjectManager.copy(resourceInfo);
        // Keeping the preserved id makes the name check at 272 pass for the resource being
        // replaced, and writes it into that resource's parent folder.
        ri.setNewResourceId(preservedId);
        return beginWritingResource(ProjectManager.getParentId(preservedId), ri);
    }

    private static WriteInfo getWriteInfo(WriteToken writeToken) throws ResioXcp {
        WriteInfo ret = (WriteInfo) _writeInfos.get(writeToken);
        // The same code 39 is also used for a path that is not a folder.
        if (ret == null)
            throw new ResioXcp(39, "no write in progress: " + writeToken);
        return ret;
    }

    /** Appends the data (bytes, or else the serialized object) to the part. */
    public static void writePart(WriteToken writeToken, String partName, String mimeTypeStr, Object data) throws ResioXcp {
        // A byte[] is stored as is. Any other object is stored as its Java serialization, so an
        // array is never wrapped.
        byte[] bytes;
        if (data instanceof byte[]) {
            bytes = (byte[]) data;
        } else {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(data);
                oos.close();
                bytes = bos.toByteArray();
            } catch (IOException e) {
                throw new ResioXcp(0, e);
            }
        }
        appendPart(writeToken, partName, bytes, 0, bytes.length);
    }

    /**
     * writeToken must be a WriteToken, or the cast throws ClassCastException.
     */
    static void appendPart(ObjectId writeToken, String partName, byte[] bytes, int offset, int len) throws ResioXcp {
        WriteInfo wi = getWriteInfo((WriteToken) writeToken);
        try {
            // The main part is staged as ".main" and the others under their own names. The append
            // flag means two calls of 3 and 5 bytes give an 8-byte part.
            FileOutputStream out = new FileOutputStream(new File(wi._tempDir, ProjectManager.isMainPart(partName) ? ".main" : partName), true);
            out.write(bytes, offset, len);
            out.close();
        } catch (IOException e) {
            throw new ResioXcp(0, e);
        }
    }

    public static ResourceInfo doneWritingResource(WriteToken writeToken, Hashtable partsToDelete) throws ResioXcp {
        WriteInfo wi = getWriteInfo(writeToken);
        // The token is removed before any file moves, so it can never be finished twice, even if a
        // later step throws.
        _writeInfos.remove(writeToken);
        ResourceInfo ri = wi._resourceInfo;
        ObjectId id = ri.getResourceId();
        // An existing resource is renamed to the info's name before its entry is added.
        if (ProjectManager.isKnown(id))
            ProjectManager.rename(id, ri.getResourceName());
        ProjectManager.addResourceEntry(id, ri.getResourceName(), wi._folderId);
        File main = ProjectManager.fileOf(id);
        File parts = ProjectManager.partsDirOf(id);
        // The keys of partsToDelete are part names, and null deletes nothing. Deletion comes
        // before the move, so a part both deleted and written keeps the new data.
        for (Enumeration e = partsToDelete == null ? null : partsToDelete.keys(); e != null && e.hasMoreElements();) {
            String p = (String) e.nextElement();
            (ProjectManager.isMainPart(p) ? main : new File(parts, p)).delete();
        }
        File[] written = wi._tempDir.listFiles();
        for (int i = 0; i < written.length; i++) {
            // ".main" replaces the main file, and a staged "x" replaces parts/x. Each destination
            // is deleted first so that renameTo can take its place.
            File dst = written[i].getName().equals(".main") ? main : new File(parts, written[i].getName());
            dst.getParentFile().mkdirs();
            dst.delete();
            written[i].renameTo(dst);
        }
        wi._tempDir.delete();
        // The size counts only the main file. If no main part was ever written, File.length of the
        // missing file gives 0.
        ri.setResourceSize(main.length());
        ri.setTimeResourceModifiedRef(new ExtDate()); // each write stamps the resource's modified time
        // The info is added to the folder only after the files are in place.
        ProjectManager.addResourceInfoToFolder(wi._folderId, ri);
        return ri;
    }

    public static ResourceInfo doneReplacingResource(WriteToken writeToken, Hashtable partsToDelete) throws ResioXcp {
        return doneWritingResource(writeToken, partsToDelete);
    }
}
