package edu.cyverix.net;

import java.net.Socket;

/** Makes sockets to a host. */
public interface SocketFactory {
    Socket createSocket(HostConnectionInfo hci, int timeout) throws Exception;
}
