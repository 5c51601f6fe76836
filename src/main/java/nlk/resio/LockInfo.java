package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;

/** Who holds (or asks for) a lock: the client's id. */
public class LockInfo implements Serializable {
    private ObjectId _clientId;

    public void setClientId(ObjectId clientId) {
        _clientId = clientId;
    }

    public ObjectId getClientId() {
        return _clientId;
    }
}
