package nlk.resio;

import java.io.File;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/** A write in progress: the folder, the resource's new info, and the folder its parts are gathered in until done. */
public class WriteInfo {
    ObjectId _folderId;
    ResourceInfo _resourceInfo;
    File _tempDir;

    WriteInfo(ObjectId folderId, ResourceInfo resourceInfo, File tempDir) {
        _folderId = folderId;
        _resourceInfo = resourceInfo;
        _tempDir = tempDir;
    }

    public ObjectId getResourceId() {
        return _resourceInfo.getResourceId();
    }
}
