/*
 * Describes a folder or resource in a place. It holds the fields given at construction, an id set
 * later, and a size that starts at 0. A second group of fields serves the index: cached server and
 * project ids, a free-form property table, and added and modified times. Keywords and locale
 * always come back empty and null.
 */
package nlk.base;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/** What a place knows of a folder or resource: id, name, type, size (children of a folder, bytes of a resource). */
public class ResourceInfo implements Serializable, Cloneable {
    /**
     * The id is null until setNewResourceId is called.
     */
    private ObjectId _id;
    private String _name;
    private String _description;
    private String _owner;
    private String _creator;
    private MIMEType _mimeType;
    private long _size;

    public ResourceInfo(String name, String description, String owner, String creator, MIMEType mimeType) {
        _name = name;
        _description = description;
        _owner = owner;
        _creator = creator;
        _mimeType = mimeType;
    }

    public ObjectId getResourceId() {
        return _id;
    }

    public void setNewResourceId(ObjectId id) {
        _id = id;
    }

    public String getResourceName() {
        return _name;
    }

    public void setResourceName(String name) {
        _name = name;
    }

    public void setResourceDescription(String description) {
        _description = description;
    }

    public MIMEType getResourceMIMETypeRef() {
        return _mimeType;
    }

    public long getResourceSize() {
        return _size;
    }

    public void setResourceSize(long size) {
        _size = size;
    }

    /**
     * super.clone copies the fields one by one, so a clone shares the property table, id, type and
     * time objects with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String toString() {
        return _name + " (" + _mimeType + ", " + _id + ")";
    }

    // What the index reads: where the resource was found (set by the place), its properties
    // ("cmap author", "momFolderRef", ...), keywords and locale (none are set here) and times.
    private ObjectId _cachedServerId;
    private ObjectId _cachedProjectId;
    private Hashtable _properties = new Hashtable();
    private ExtDate _timeAdded = new ExtDate();
    /**
     * The modified time starts as the same object as the added time, which is already set because
     * field initialisers run in order.
     */
    private ExtDate _timeModified = _timeAdded;

    public void setCachedIds(ObjectId serverId, ObjectId projectId) {
        _cachedServerId = serverId;
        _cachedProjectId = projectId;
    }

    public ObjectId getCachedServerId() {
        return _cachedServerId;
    }

    public ObjectId getCachedProjectId() {
        return _cachedProjectId;
    }

    public String getResourceDescription() {
        return _description;
    }

    public String getResourceCreator() {
        return _creator;
    }

    public String getResourceOwner() {
        return _owner;
    }

    public Object get(String key) {
        return _properties.get(key);
    }

    public void put(String key, Object value) {
        _properties.put(key, value);
    }

    /**
     * Each call returns a new, empty vector.
     */
    public Vector getKeywords() {
        return new Vector();
    }

    public Locale getLocale() {
        return null;
    }

    public ExtDate getTimeResourceAddedRef() {
        return _timeAdded;
    }

    public ExtDate getTimeResourceModifiedRef() {
        return _timeModified;
    }

    public void setTimeResourceAddedRef(ExtDate t) {
        _timeAdded = t;
    }

    public void setTimeResourceModifiedRef(ExtDate t) {
        _timeModified = t;
    }

    /**
     * cacheServerId and cacheProjectId set the same fields as setCachedIds, one at a time.
     */
    public void cacheServerId(ObjectId id) {
        _cachedServerId = id;
    }

    public void cacheProjectId(ObjectId id) {
        _cachedProjectId = id;
    }

    /**
     * The file name is simply the resource name.
     */
    public String getFilename() {
        return _name;
    }
}
