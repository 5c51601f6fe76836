package nlk.annotate;

import java.io.Serializable;

/** Where an annotation is drawn on a map. */
public class AnnotateGraphicalEntity implements Serializable {

    private AnnotateEntity _entity;

    public Object getEntityRef() {
        return _entity;
    }

    public void updateHashtable() {
    }
}
