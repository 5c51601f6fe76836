package nlk.acl.directory;

import edu.cyverix.exception.GenericXcp;

/** The accounts given may not do what was asked. */
public class AccessDeniedXcp extends GenericXcp {
    public AccessDeniedXcp() {
        super("access denied");
    }
}
