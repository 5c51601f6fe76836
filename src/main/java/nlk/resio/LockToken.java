/*
 * Ties a resource id and a lock holder to a fresh token id. Equality and hash use only that id, so
 * two tokens match only when they are the same token or one came from the other through
 * serialization.
 */
package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;

/** A lock on a resource of a server, compared by its own id; restricted = annotate only. */
public class LockToken implements Serializable {
    private ObjectId _id = new ObjectId();
    private ObjectId _resourceId;
    private LockInfo _lockInfo;
    private boolean _restricted;

    LockToken(ObjectId resourceId, LockInfo lockInfo) {
        _resourceId = resourceId;
        _lockInfo = lockInfo;
    }

    public LockInfo getLockInfo() {
        return _lockInfo;
    }

    public void setRestricted() {
        // Once set, never cleared.
        _restricted = true;
    }

    public boolean isRestricted() {
        return _restricted;
    }

    public boolean equals(Object o) {
        return o instanceof LockToken && _id.equals(((LockToken) o)._id);
    }

    public int hashCode() {
        return _id.hashCode();
    }

    public String toString() {
        return "lock " + _id + " on " + _resourceId;
    }
}
