package nlk.base;

import java.io.Serializable;

/** The access list in force on a folder. */
public class ProjectACL implements Serializable {
    private ProjectAclInfo _projectAclInfo;

    public ProjectACL(ProjectAclInfo projectAclInfo) {
        _projectAclInfo = projectAclInfo;
    }

    public ProjectAclInfo getProjectAclInfo() {
        return _projectAclInfo;
    }
}
