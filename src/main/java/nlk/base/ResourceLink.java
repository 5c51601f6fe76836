/*
 * Links a node to a resource through a ResourceReference. The link has its own display name and
 * description, plus the name, type and folder path the resource had when linked. All fields are
 * plain values set by the constructor or the setters. The path vector is kept as given, so later
 * changes to it by the caller show through here.
 */
package nlk.base;

import java.util.Vector;

/** A link from a node to a resource, with the resource's name, type and folder path as known when linked. */
public class ResourceLink extends Entity {
    private static final long serialVersionUID = 1L;

    private ResourceReference _ref;
    private String _name;
    private String _description;
    private String _cachedName;
    private MIMEType _cachedMIMEType;
    private Vector _cachedPath;
    private ResourceGroup _group;

    /**
     * With no arguments every field stays null until a setter fills it.
     */
    public ResourceLink() {
    }

    public ResourceLink(ResourceReference rr, String name, String description, String cachedName,
                        MIMEType cachedMIMEType, Vector cachedPath) {
        _ref = rr;
        _name = name;
        _description = description;
        _cachedName = cachedName;
        _cachedMIMEType = cachedMIMEType;
        _cachedPath = cachedPath;
    }

    public ResourceReference getResourceReferenceRef() {
        return _ref;
    }

    public void setResourceReferenceRef(ResourceReference rr) {
        _ref = rr;
    }

    /** The name shown for the link. */
    public String getResourceName() {
        return _name;
    }

    public void setResourceName(String name) {
        _name = name;
    }

    public String getResourceDescription() {
        return _description;
    }

    public void setResourceDescription(String description) {
        _description = description;
    }

    public String getCachedResourceName() {
        return _cachedName;
    }

    public void setCachedResourceName(String name) {
        _cachedName = name;
    }

    public MIMEType getCachedResourceMIMEType() {
        return _cachedMIMEType;
    }

    public void setCachedResourceMIMEType(MIMEType mt) {
        _cachedMIMEType = mt;
    }

    /**
     * The path replaces the old one and is stored as passed, not copied.
     */
    public void setCachedPathToResource(Vector path) {
        _cachedPath = path;
    }

    public void setResourceGroupRef(ResourceGroup rg) {
        _group = rg;
    }
}
