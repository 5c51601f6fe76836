package nlk.resio;

import java.util.Enumeration;
import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.exception.DuplicateElementXcp;

/**
 * The edit locks of a place, one per (server, resource), and when each client last
 * polled: a client that has not polled within the time-out loses its locks to the next asker.
 */
public class ResourceLockManager {
    private Hashtable _locks = new Hashtable();
    private Hashtable _pollTimes = new Hashtable();
    private long _timeout;

    public ResourceLockManager(long timeout) {
        _timeout = timeout;
    }

    public synchronized LockToken getLock(ObjectId serverId, ObjectId resourceId) {
        return (LockToken) _locks.get(serverId + "/" + resourceId);
    }

    public synchronized boolean timedOut(ObjectId clientId) {
        Long t = clientId == null ? null : (Long) _pollTimes.get(clientId);
        return t == null || System.currentTimeMillis() - t.longValue() > _timeout;
    }

    public synchronized void transferLock(LockToken lockToken, ObjectId newClientId) {
        for (Enumeration e = _locks.elements(); e.hasMoreElements();) {
            LockToken t = (LockToken) e.nextElement();
            if (t.equals(lockToken)) {
                t.getLockInfo().setClientId(newClientId);
                updatePollTime(newClientId);
            }
        }
    }

    public synchronized LockToken createLock(ObjectId serverId, ObjectId resourceId, LockInfo lockInfo) throws DuplicateElementXcp {
        String key = serverId + "/" + resourceId;
        if (_locks.get(key) != null)
            throw new DuplicateElementXcp(key);
        LockToken ret = new LockToken(serverId, resourceId, lockInfo);
        _locks.put(key, ret);
        updatePollTime(lockInfo.getClientId());
        return ret;
    }

    public synchronized void releaseLock(LockToken lockToken) {
        for (Enumeration e = _locks.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            if (_locks.get(key).equals(lockToken))
                _locks.remove(key);
        }
    }

    public synchronized void updatePollTime(ObjectId clientId) {
        if (clientId != null)
            _pollTimes.put(clientId, new Long(System.currentTimeMillis()));
    }
}
