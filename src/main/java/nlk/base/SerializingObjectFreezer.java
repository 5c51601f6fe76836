package nlk.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Stores objects (a ConceptMap with all it reaches) to a stream by Java serialization, and reads them back. */
public class SerializingObjectFreezer {
    private OutputStream _os;
    private ObjectOutputStream _oos;
    private InputStream _is;
    private ObjectInputStream _ois;

    public SerializingObjectFreezer(OutputStream os) {
        _os = os;
    }

    public SerializingObjectFreezer(InputStream is) {
        _is = is;
    }

    /** Writes o with none of the objects written before shared with it. */
    public void saveObjectAsNew(Object o) throws IOException {
        if (_oos == null)
            _oos = new ObjectOutputStream(_os);
        else
            _oos.reset();
        _oos.writeObject(o);
        _oos.flush();
    }

    public Object loadObject() throws IOException, ClassNotFoundException {
        if (_ois == null)
            _ois = new ObjectInputStream(_is);
        return _ois.readObject();
    }
}
