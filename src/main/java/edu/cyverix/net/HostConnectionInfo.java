package edu.cyverix.net;

import java.io.Serializable;

/**
 * Where a host is reached: address and port; attributes (such as "serviceType") are looked up by name,
 * and none are set here.
 */
public class HostConnectionInfo implements Serializable {
    private String _ipAddress;
    private int _port;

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
        return null;
    }

    public String toString() {
        return getKey();
    }
}
