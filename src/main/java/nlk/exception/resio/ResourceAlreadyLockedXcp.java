package nlk.exception.resio;

import nlk.resio.LockInfo;

/** Another client holds the lock on the resource; carries the holder's lock info. */
public class ResourceAlreadyLockedXcp extends ResioXcp {
    private LockInfo _holder;

    public ResourceAlreadyLockedXcp(String resourceId, LockInfo holder) {
        super(53, "resource " + resourceId + " is locked by client " + (holder == null ? null : holder.getClientId()));
        _holder = holder;
    }
}
