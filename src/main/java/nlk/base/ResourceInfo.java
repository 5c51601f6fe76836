package nlk.base;

import java.io.Serializable;

/** What a place knows of a folder or resource: id, name, type, size (children of a folder, bytes of a resource). */
public class ResourceInfo implements Serializable, Cloneable {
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

    public MIMEType getResourceMIMETypeRef() {
        return _mimeType;
    }

    public long getResourceSize() {
        return _size;
    }

    public void setResourceSize(long size) {
        _size = size;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String toString() {
        return _name + " (" + _mimeType + ", " + _id + ")";
    }
}
