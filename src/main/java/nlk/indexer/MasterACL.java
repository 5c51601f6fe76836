/*
 * Keeps, per folder id, the read-access link the index recorded, and a flag that addACL sets
 * whenever a link is stored. The query methods read the same table. A caller clears the flag
 * through setHasChanged once it has acted on the change.
 */
package nlk.indexer;

import java.io.Serializable;
import java.util.Hashtable;

import nlk.base.ObjectId;

/** The read access of the folders (projects) of one place, as the index last saw it. */
public class MasterACL implements Serializable {

    private final Hashtable _links = new Hashtable(); // ObjectId -> ProjectACLLink
    private boolean _changed = false;

    public MasterACL(ObjectId serverId) {
    }

    public synchronized void addACL(ObjectId projectId, ProjectACLLink link, String projectName) {
        _links.put(projectId, link);
        _changed = true;
    }

    public synchronized boolean hasReadData(ObjectId projectId) {
        return _links.containsKey(projectId);
    }

    public synchronized boolean everyoneCanRead(ObjectId projectId) {
        ProjectACLLink l = (ProjectACLLink) _links.get(projectId);
        // A folder with no link counts as not readable by everyone.
        return l != null && l._guestCanRead;
    }

    public boolean hasChanged() {
        return _changed;
    }

    public void setHasChanged(boolean changed) {
        _changed = changed;
    }
}
