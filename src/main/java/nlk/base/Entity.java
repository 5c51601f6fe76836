package nlk.base;

import java.io.Serializable;
import java.util.Hashtable;

import nlk.exception.ItemNotFoundXcp;

/** A logical element of a concept map: it has an id, properties and one view per graphical map. */
public abstract class Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    private ObjectId _id = new ObjectId();
    private Hashtable _properties = new Hashtable();
    private Hashtable _graphicalReps = new Hashtable();
    private GraphicalEntity _selectedRep;

    public ObjectId getId() {
        return _id;
    }

    public void setIdToNewId(ObjectId id) {
        _id = id;
    }

    /** A property of the entity, such as "COMMENT_DISPLAY"; null if not set. */
    public Object get(String key) {
        return _properties.get(key);
    }

    public void put(String key, Object value) {
        _properties.put(key, value);
    }

    /** Makes ge this entity's view in gcmap, and ge a member of gcmap. */
    public void addGraphicalRepRef(GraphicalConceptMap gcmap, GraphicalEntity ge) {
        _graphicalReps.put(gcmap.getId(), ge);
        _selectedRep = ge;
        ge.setEntityRef(this);
        ge.setGraphicalConceptMapRef(gcmap);
    }

    /** This entity's view in the graphical map with the given id. */
    public GraphicalEntity getGraphicalRepRef(ObjectId gcmapId) throws ItemNotFoundXcp {
        GraphicalEntity ge = (GraphicalEntity) _graphicalReps.get(gcmapId);
        if (ge == null)
            throw new ItemNotFoundXcp("No view of " + _id + " in map " + gcmapId);
        return ge;
    }

    /** The view added last. */
    public GraphicalEntity getSelectedGraphicalRepRef() {
        return _selectedRep;
    }
}
