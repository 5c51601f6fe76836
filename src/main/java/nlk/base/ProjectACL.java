package nlk.base;

import java.io.Serializable;

/** The access list in force on a folder, and whether it is inherited from a folder above. */
public class ProjectACL implements Serializable {
    private ObjectId _folderId;
    private ProjectAclInfo _projectAclInfo;
    private boolean _inherited;

    public ProjectACL(ObjectId folderId, ProjectAclInfo projectAclInfo, boolean inherited) {
        _folderId = folderId;
        _projectAclInfo = projectAclInfo;
        _inherited = inherited;
    }

    public ProjectAclInfo getProjectAclInfo() {
        return _projectAclInfo;
    }
}
