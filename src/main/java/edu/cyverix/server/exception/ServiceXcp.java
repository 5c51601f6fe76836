package edu.cyverix.server.exception;

import edu.cyverix.exception.GenericXcp;

/** A service refused or could not handle a request; code 1 = not handled. */
public class ServiceXcp extends GenericXcp {
    private int _code;

    public ServiceXcp(int code, String msg) {
        super(msg);
        _code = code;
    }

    public int getCode() {
        return _code;
    }
}
