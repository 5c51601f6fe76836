package nlk.acl;

import java.security.Principal;
import java.util.Vector;

import nlk.acl.directory.AccessDeniedXcp;
import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;

/**
 * Checks a list of accounts ({account, password} pairs) against the access list
 * in force on a folder of the local place.
 */
public class NewCmapACLManager {

    /** The first account of the list that authenticates and has the permission; ResioXcp 55 when none has. */
    public static Principal checkPermission(Vector accounts, String permission, ObjectId folderId) throws ResioXcp {
        ProjectAclInfo acl = PrivServer.getPrivServer().getProjectAclInfo(folderId);
        for (int i = 0; accounts != null && i < accounts.size(); i++) {
            Vector pair = (Vector) accounts.elementAt(i);
            Principal p;
            try {
                p = Authentication.authenticateUser((String) pair.elementAt(0), (String) pair.elementAt(1));
            } catch (ResioXcp x) {
                continue;
            }
            if (acl.grants(permission, p.getName()))
                return p;
        }
        throw new ResioXcp(55, new AccessDeniedXcp());
    }

    public static Principal checkAdministrator(Vector accounts, ObjectId folderId) throws ResioXcp {
        return checkPermission(accounts, ProjectAclInfo.ADMIN, folderId);
    }
}
