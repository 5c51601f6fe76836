package nlk.annotate;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/** The annotations of a map, kept as its secondary resource "Annotations". */
public class Annotations implements Serializable {

    private final Vector _refs = new Vector();

    public void add(AnnotateGraphicalEntity a) {
        _refs.add(a);
    }

    public Enumeration getAnnotationRefs() {
        return _refs.elements();
    }
}
