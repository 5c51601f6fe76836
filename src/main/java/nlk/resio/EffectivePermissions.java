package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;

/** The permissions in force on a folder: its access list with the administrators named under every permission. */
public class EffectivePermissions implements Serializable {
    ObjectId _folderId;
    ProjectAclInfo _projectAclInfo;

    EffectivePermissions(ObjectId folderId, ProjectAclInfo projectAclInfo) {
        _folderId = folderId;
        _projectAclInfo = projectAclInfo.expandAdministrators();
    }
}
