package nlk.indexer;

import java.io.Serializable;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

/** What the index keeps of a folder's access list: whether guest may read it. */
public class ProjectACLLink implements Serializable {

    final boolean _guestCanRead;

    public ProjectACLLink(ObjectId projectId) {
        Vector guest = new Vector();
        guest.add("guest");
        guest.add("guest");
        Vector accounts = new Vector();
        accounts.add(guest);
        boolean read = false;
        try {
            read = NewCmapACLManager.checkPermission(accounts, "read", projectId) != null;
        } catch (ResioXcp e) {
        }
        _guestCanRead = read;
    }
}
