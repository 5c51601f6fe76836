package nlk.base;

import java.io.Serializable;

/** What a client says of itself (program, version), as the text it sent. */
public class ClientInfo implements Serializable {
    private String _info;

    public ClientInfo(String info) {
        _info = info;
    }

    public String toString() {
        return _info;
    }
}
