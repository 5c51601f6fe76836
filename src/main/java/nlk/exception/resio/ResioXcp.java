package nlk.exception.resio;

import edu.cyverix.exception.GenericXcp;

/**
 * A failure of the resource server, with a code: 39 invalid object id (or no parent),
 * 49 function not recognized, 55 access denied, 57 invalid credentials,
 * 58 client too old for this server's authentication mode.
 */
public class ResioXcp extends GenericXcp {
    private int _code;

    public ResioXcp(int code, String msg) {
        super(msg);
        _code = code;
    }

    public ResioXcp(int code, Throwable inner) {
        super(inner, inner == null ? null : inner.toString());
        _code = code;
    }

    public int getCode() {
        return _code;
    }

    public String toString() {
        return super.toString() + " (code " + _code + ")";
    }

    public static ResioXcp convertToResio(Throwable t) {
        return t instanceof ResioXcp ? (ResioXcp) t : new ResioXcp(0, t);
    }
}
