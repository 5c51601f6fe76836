package nlk.base;

import java.io.Serializable;
import java.util.UUID;

/** The id of a server, folder, resource or map entity; compared by value. */
public class ObjectId implements Serializable {
    private String _id;

    /** A new unique id. */
    public ObjectId() {
        _id = UUID.randomUUID().toString();
    }

    public ObjectId(String id) {
        _id = id;
    }

    public boolean equals(Object o) {
        return o instanceof ObjectId && _id.equals(((ObjectId) o)._id);
    }

    public int hashCode() {
        return _id.hashCode();
    }

    public String toString() {
        return _id;
    }
}
