// Stands in for the us.ihmc.net socket creator (plain or HTTP-tunnelled sockets); this one makes plain sockets only.
package us.ihmc.net;

import edu.cyverix.net.HostConnectionInfo;

import java.net.InetSocketAddress;
import java.net.Socket;

public class HCISocketCreator {
    public Socket createSocket(HostConnectionInfo hci, int timeout) throws Exception {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(hci.getIPAddress(), hci.getPortNumber()), timeout);
        return s;
    }
}
