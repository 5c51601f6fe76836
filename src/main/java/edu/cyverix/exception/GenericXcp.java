package edu.cyverix.exception;

import java.util.Hashtable;

/**
 * A checked exception that wraps its root cause and carries a bag of
 * properties for diagnostics (error origin, host, service...).
 */
public class GenericXcp extends Exception {
    private Hashtable _props = new Hashtable();

    public GenericXcp(String msg) {
        super(msg);
    }

    public GenericXcp(Throwable inner, String msg) {
        super(msg, inner);
    }

    public Object put(String key, Object value) {
        return value == null ? _props.remove(key) : _props.put(key, value);
    }

    public Object get(String key) {
        return _props.get(key);
    }
}
