package nlk.annotate;

import java.awt.Point;
import java.io.Serializable;
import java.util.Hashtable;

/** Where an annotation is drawn on a map. */
public class AnnotateGraphicalEntity implements Serializable {

    private final AnnotateEntity _entity;
    private final Point _location;
    private final Hashtable _props = new Hashtable();

    public AnnotateGraphicalEntity(AnnotateEntity entity, Point location) {
        _entity = entity;
        _location = location;
        entity.setSelectedGraphicalRep(this);
    }

    public Object getEntityRef() {
        return _entity;
    }

    /** Copies the location into the property table that is saved with the annotation. */
    public void updateHashtable() {
        _props.put("location", _location);
    }
}
