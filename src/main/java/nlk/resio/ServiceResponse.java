package nlk.resio;

import java.io.Serializable;
import java.security.Principal;

/** A reply that also names the principal the request was granted to. */
public class ServiceResponse implements Serializable {
    private Principal _principal;
    private Object _returnValue;

    public void setPrincipal(Principal principal) {
        _principal = principal;
    }

    public void setReturnValue(Object returnValue) {
        _returnValue = returnValue;
    }

    public Principal getPrincipal() {
        return _principal;
    }

    public Object getReturnValue() {
        return _returnValue;
    }
}
