package edu.cyverix.net;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Where a host is reached: address and port; attributes (such as "serviceType") are looked up by name.
 */
public class HostConnectionInfo implements Serializable {
    private String _ipAddress;
    private int _port;
    private Hashtable _attributes = new Hashtable();

    public HostConnectionInfo(String ipAddress, int port) {
        _ipAddress = ipAddress;
        _port = port;
    }

    /** The third int (number of tries, or the host's web server port) is not used: one plain connect is made. */
    public HostConnectionInfo(String ipAddress, int port, int numTries) {
        this(ipAddress, port);
    }

    public String getIPAddress() {
        return _ipAddress;
    }

    public int getPortNumber() {
        return _port;
    }

    public String getKey() {
        return _ipAddress + ":" + _port;
    }

    public Object get(String key) {
        return _attributes.get(key);
    }

    public void put(String key, Object value) {
        _attributes.put(key, value);
    }

    public String toString() {
        return getKey();
    }
}
