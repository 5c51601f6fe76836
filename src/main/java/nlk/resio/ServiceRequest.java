package nlk.resio;

import java.util.Hashtable;

/**
 * The envelope of a request to a service of a place: the parameter (a Hashtable with
 * "function.name", or a ServiceRequestEvt), the client's protocol version, and the
 * envelope keys: client.id, user.id, password, accounts.list, client.info.
 */
public class ServiceRequest extends Hashtable {
    private Object _serviceParam;
    private int _developerClientVersion;

    public ServiceRequest(Object serviceParam, int developerClientVersion) {
        _serviceParam = serviceParam;
        _developerClientVersion = developerClientVersion;
    }

    public Object getServiceParam() {
        return _serviceParam;
    }

    public int getDeveloperClientVersion() {
        return _developerClientVersion;
    }
}
