/*
 * Builds an account list from the user and password and checks read permission on the folder
 * first. The thread is then read through the private server's resource reader, which is closed
 * even when reading fails.
 */
package nlk.dtservice.client;

import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.base.ObjectId;
import nlk.base.ResourceReader;
import nlk.dtservice.DiscussionThread;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;

/** Reads a discussion thread of the place in this program, for an account that may read its folder. */
public class LocalDTProxy {

    public DiscussionThread getDiscussionThread(ObjectId projectId, ObjectId resourceId, String user, String password)
            throws ResioXcp {
        // The permission check takes a list of accounts, each a [user, password] vector; this list
        // holds only one.
        Vector account = new Vector();
        account.add(user);
        account.add(password);
        Vector accounts = new Vector();
        accounts.add(account);
        NewCmapACLManager.checkPermission(accounts, "read", projectId);
        ResourceReader rr = PrivServer.getPrivServer().getResourceReader(projectId, resourceId);
        try {
            return (DiscussionThread) rr.readResource();
        } finally {
            rr.closeResource();
        }
    }
}
