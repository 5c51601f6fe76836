package nlk.resio;

import java.io.File;

import nlk.base.ObjectId;

/** A part of a resource opened for reading, and how far it has been read. */
public class ResourceToken {
    private ObjectId _folderId;
    private ObjectId _resourceId;
    private String _partName;
    File _file;
    long _position;

    ResourceToken(ObjectId folderId, ObjectId resourceId, String partName, File file) {
        _folderId = folderId;
        _resourceId = resourceId;
        _partName = partName;
        _file = file;
    }

    public String getPartName() {
        return _partName;
    }

    public ObjectId getFolderId() {
        return _folderId;
    }

    public ObjectId getResourceId() {
        return _resourceId;
    }

    public File getFile() {
        return _file;
    }
}
