package edu.cyverix.server;

import edu.cyverix.io.CommHelper;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A service of a server program: the host hands it the requests sent for its name,
 * one request object at a time, or a whole conversation on a connection.
 */
public abstract class Service {
    public abstract boolean initService();

    public abstract Hashtable getAttributes();

    public abstract void handleRequest(CommHelper commHelper, boolean encryptionOn);

    public abstract Serializable requestToService(Serializable request, boolean encryptionOn);

    public abstract String getServiceName();

    public abstract String getServiceType();

    public abstract void restartService();

    public abstract boolean okToStopService();
}
