package nlk.annotate;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/** The annotations of a map, kept as its secondary resource "Annotations". */
public class Annotations implements Serializable {

    private final Vector _refs = new Vector();

    public Enumeration getAnnotationRefs() {
        return _refs.elements();
    }
}
