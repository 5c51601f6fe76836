package edu.cyverix.io;

import edu.cyverix.net.HostConnectionInfo;

/** Told of each request RequestSender has sent: 1 = service request, 2 = talk-to-service. */
public interface RequestListener {
    void requestSent(HostConnectionInfo hci, int type);
}
