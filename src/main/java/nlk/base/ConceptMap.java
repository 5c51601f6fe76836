/*
 * Keeps a map's concepts, linking phrases and connections in three separate lists, added and
 * removed by reference. Lookups by id scan one list in order and throw ItemNotFoundXcp when
 * nothing matches.
 */
package nlk.base;

import java.util.Enumeration;
import java.util.Vector;

import nlk.exception.ItemNotFoundXcp;

/**
 * The logical map: its concepts, linking phrases and connections. Its views (GraphicalConceptMap)
 * are its graphical reps, so storing the map stores them too.
 */
public class ConceptMap extends Entity implements Resource {
    private static final long serialVersionUID = 1L;

    private ResourceInfo _resourceInfo;
    private Vector _concepts = new Vector();
    private Vector _linkingPhrases = new Vector();
    private Vector _connections = new Vector();

    public ConceptMap(ObjectId id) {
        // Replaces the fresh id that Entity gives every instance with the caller's id.
        setIdToNewId(id);
    }

    public ResourceInfo getResourceInfoRef() {
        return _resourceInfo;
    }

    public void setResourceInfoRef(ResourceInfo ri) {
        _resourceInfo = ri;
    }

    public void addConceptRef(Concept c) {
        _concepts.add(c);
    }

    public void addLinkingPhraseRef(LinkingPhrase lp) {
        _linkingPhrases.add(lp);
    }

    public void addConnectionRef(Connection c) {
        _connections.add(c);
    }

    /**
     * Tries all three lists, so the caller need not know the entity's kind; only the first
     * occurrence in each list is removed.
     */
    public void removeEntityRef(Entity e) {
        _concepts.remove(e);
        _linkingPhrases.remove(e);
        _connections.remove(e);
    }

    /**
     * The enumeration walks the live list, not a copy.
     */
    public Enumeration getConceptRefs() {
        return _concepts.elements();
    }

    public Enumeration getLinkingPhraseRefs() {
        return _linkingPhrases.elements();
    }

    public int getNumConcepts() {
        return _concepts.size();
    }

    public Concept getConceptRef(ObjectId id) throws ItemNotFoundXcp {
        return (Concept) find(_concepts, id);
    }

    public LinkingPhrase getLinkingPhraseRef(ObjectId id) throws ItemNotFoundXcp {
        return (LinkingPhrase) find(_linkingPhrases, id);
    }

    /**
     * Compares ids with equals and returns the first match; the casts in the callers assume the
     * list holds only that kind.
     */
    private static Entity find(Vector v, ObjectId id) throws ItemNotFoundXcp {
        for (Enumeration e = v.elements(); e.hasMoreElements();) {
            Entity en = (Entity) e.nextElement();
            if (en.getId().equals(id))
                return en;
        }
        throw new ItemNotFoundXcp("No entity " + id + " in the map");
    }
}
