package nlk.exception.resio;

import nlk.resio.LockInfo;

/** Another client holds the lock on the resource; names the holder's client. */
public class ResourceAlreadyLockedXcp extends ResioXcp {
    public ResourceAlreadyLockedXcp(String resourceId, LockInfo holder) {
        super(53, "resource " + resourceId + " is locked by client " + (holder == null ? null : holder.getClientId()));
    }
}
