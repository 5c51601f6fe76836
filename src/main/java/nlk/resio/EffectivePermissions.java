package nlk.resio;

import java.io.Serializable;

import nlk.base.ProjectAclInfo;

/** The permissions in force on a folder: its access list with the administrators named under every permission. */
public class EffectivePermissions implements Serializable {
    ProjectAclInfo _projectAclInfo;

    EffectivePermissions(ProjectAclInfo projectAclInfo) {
        _projectAclInfo = projectAclInfo.expandAdministrators();
    }
}
