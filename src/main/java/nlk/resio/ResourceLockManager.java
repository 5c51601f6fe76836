/*
 * Keeps the edit locks of a place in a table keyed by "serverId/resourceId", written to its file
 * after each change, and keeps each client's last poll time in memory only. createLock refuses a
 * second lock on a key, while releaseLock and transferLock find locks by token equality over the
 * whole table. Because poll times are not saved, any client that has not polled since this object
 * was built reads as timed out.
 */
package nlk.resio;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.resio.ResioXcp;

/**
 * The edit locks of a place, one per (server, resource), and when each client last
 * polled: a client that has not polled within the time-out loses its locks to the next asker.
 * The locks are kept in a file of the store.
 */
public class ResourceLockManager {
    private Hashtable _locks = new Hashtable();
    private Hashtable _pollTimes = new Hashtable();
    /**
     * In milliseconds, compared with System.currentTimeMillis differences.
     */
    private long _timeout;
    private File _file;

    public ResourceLockManager(long timeout, File file) throws ResioXcp {
        _timeout = timeout;
        _file = file;
        // With no saved file, load gives null and the empty table is kept.
        Hashtable locks = (Hashtable) ProjectManager.load(file);
        if (locks != null)
            _locks = locks;
    }

    /**
     * A failed write is only printed, so the change stays in memory and the caller never learns of
     * it.
     */
    private void save() {
        try {
            ProjectManager.save(_file, _locks);
        } catch (ResioXcp x) {
            x.printStackTrace();
        }
    }

    public synchronized LockToken getLock(ObjectId serverId, ObjectId resourceId) {
        return (LockToken) _locks.get(serverId + "/" + resourceId);
    }

    public synchronized boolean timedOut(ObjectId clientId) {
        Long t = clientId == null ? null : (Long) _pollTimes.get(clientId);
        // With a 60000 ms time-out, a last poll 61000 ms ago gives true and one exactly 60000 ms
        // ago gives false; a null or never-seen client gives true.
        return t == null || System.currentTimeMillis() - t.longValue() > _timeout;
    }

    public synchronized void transferLock(LockToken lockToken, ObjectId newClientId) {
        // Every lock equal to the token moves to the new client, whose poll time is refreshed so
        // it does not read as timed out at once.
        for (Enumeration e = _locks.elements(); e.hasMoreElements();) {
            LockToken t = (LockToken) e.nextElement();
            if (t.equals(lockToken)) {
                t.getLockInfo().setClientId(newClientId);
                updatePollTime(newClientId);
            }
        }
        save();
    }

    public synchronized LockToken createLock(ObjectId serverId, ObjectId resourceId, LockInfo lockInfo) throws DuplicateElementXcp {
        String key = serverId + "/" + resourceId;
        // Whether the holder has timed out is not checked here.
        if (_locks.get(key) != null)
            throw new DuplicateElementXcp(key);
        LockToken ret = new LockToken(resourceId, lockInfo);
        _locks.put(key, ret);
        save();
        updatePollTime(lockInfo.getClientId());
        return ret;
    }

    public synchronized void releaseLock(LockToken lockToken) {
        for (Enumeration e = _locks.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // Every key whose lock equals the token is removed.
            if (_locks.get(key).equals(lockToken))
                _locks.remove(key);
        }
        save();
    }

    public synchronized void updatePollTime(ObjectId clientId) {
        if (clientId != null)
            _pollTimes.put(clientId, new Long(System.currentTimeMillis()));
    }
}
