package nlk.resourceTracker.data;

import nlk.base.ResourceReference;

/**
 * Encapsulate a ResourceReference.
 * 
 * @see nlk.base.ResourceReference
 */
public class ResourceLinkEntry
{
  // Link type constants.
  /** Value to represent an in link. */
  public static final int IN_LINK          = 0;
  /** Value to represent an out link. */
  public static final int OUT_LINK         = 1;

  // Data instance variables.
  /** Back reference of parent. */
  private TrackedEntry    _te;

  /** Type of link we are representing. */
  private int             _linkType;

  // Details instance variables.
  /** References to resource that this entry represents. */
  private ResourceReference _rr;
  /** The CMap name. */
  private String            _cmapName;
  /** The CMap node label. */
  private String            _nodeLabel;
  /** The CMap node id. */
  private String            _nodeId;
  /** Resource label. */
  private String            _resourceLabel;
  /** Resource name. */
  private String            _resourceName;
  /** Resource MIME type. */
  private String            _MIMEType;

  /**
   * Constructor.
   */
  public ResourceLinkEntry()
  {
  }

  /**
   * Constructor.
   * 
   * @param te TrackedEntry that this entry references.
   * @param rr ResourceReference that this entry represents.
   * @param cmapName The CMap name.
   * @param nodeLabel The CMap node label.
   * @param nodeId The CMap node Id.
   * @param resourceLabel The resource label.
   * @param resourceName The resource access name.
   * @param MIMEType The resource MIME type.
   * @param linkType Type of link this entry represents.
   */
  public ResourceLinkEntry(TrackedEntry te, ResourceReference rr,
      String cmapName, String nodeLabel, String nodeId, String resourceLabel,
      String resourceName, String MIMEType, int linkType)
  {
    // Arguments are stored as given. The link type is not checked against IN_LINK or OUT_LINK, and
    // a null rr later makes equals and toString throw.
    _te = te;
    _rr = rr;
    _cmapName = cmapName;
    _nodeLabel = nodeLabel;
    _nodeId = nodeId;
    _resourceLabel = resourceLabel;
    _resourceName = resourceName;
    _MIMEType = MIMEType;
    _linkType = linkType;
  }

  ///////////////////////////////////////////////////////////////////////
  // Overridden public java.lang.Object methods.
  ///////////////////////////////////////////////////////////////////////

  /**
   * See if <code>candidate</code> is the same as this.
   * 
   * @param candidate ResourceLinkEntry to compared against.
   * 
   * @return true if argument is refers to the same resource, otherwise false.
   */
  public boolean equals(Object candidate)
  {
    // Only an exact class match can be equal, so a subclass instance never equals a plain
    // ResourceLinkEntry.
    if (candidate != null && getClass() == candidate.getClass())
    {
      ResourceLinkEntry rle = (ResourceLinkEntry)candidate;
      // Equality rests on the resource reference alone, so an in link and an out link to the same
      // resource compare equal even when cmap, node and labels differ. This entry's _rr must be
      // non-null.
      return _rr.equals(rle.getResourceReference());
    }

    return false;
  }

  /**
   * Get a hash code that agrees with <code>equals</code>: that of the resource reference.
   */
  public int hashCode()
  {
    return _rr.hashCode();
  }

  public String toString()
  {
    // The string fields may be null and then print as "null". The reference and its server,
    // project and resource ids must all be non-null, since toString is called on each.
    StringBuffer buf = new StringBuffer();

    buf.append("\nCmap Name = ");
    buf.append(_cmapName);
    buf.append("\nNode Label = ");
    buf.append(_nodeLabel);
    buf.append("\nNode Id = ");
    buf.append(_nodeId);
    buf.append("\nResource Label = ");
    buf.append(_resourceLabel);
    buf.append("\nResource Name = ");
    buf.append(_resourceName);
    buf.append("\nMIMEType = ");
    buf.append(_MIMEType);
    buf.append("\nServer Id = ");
    buf.append(_rr.getServerId().toString());
    buf.append("\nProject Id = ");
    buf.append(_rr.getProjectId().toString());
    buf.append("\nResource Id = ");
    buf.append(_rr.getResourceId().toString());
    buf.append("\nLink Type = ");
    // Printed as the raw int, 0 for IN_LINK and 1 for OUT_LINK.
    buf.append(_linkType);

    return buf.toString();
  }

  ///////////////////////////////////////////////////////////////////////
  // Public set methods for data members.
  ///////////////////////////////////////////////////////////////////////

  /**
   * Set the parent TrackedEntry.
   * 
   * @param te Parent TrackedEntry that this data item represents.
   */
  public void setTrackedEntry(TrackedEntry te)
  {
    // Only the back reference changes; this entry is not added to or removed from any link vector
    // of te.
    _te = te;
  }

  ///////////////////////////////////////////////////////////////////////
  // Public get methods for data members.
  ///////////////////////////////////////////////////////////////////////

  /**
   * Get the TrackedEntry that this object represents.
   * 
   * @return TrackedEntry that this object represents.
   */
  public TrackedEntry getTrackedEntry()
  {
    return _te;
  }

  ///////////////////////////////////////////////////////////////////////
  // Public set methods for details
  ///////////////////////////////////////////////////////////////////////

  /**
   * Set the ResourceReference.
   * 
   * @param rr ResourceReference of the linking resource.
   */
  public void setResourceReference(ResourceReference rr)
  {
    // Replacing the reference changes what this entry is equal to.
    _rr = rr;
  }

  /**
   * Set the linking cmap name.
   * 
   * @param cmapName Name of the linking cmap.
   */
  public void setCmapName(String cmapName)
  {
    _cmapName = cmapName;
  }

  /**
   * Set the cmap node label.
   * 
   * @param ndl The cmap node label.
   */
  public void setNodeLabel(String ndl)
  {
    _nodeLabel = ndl;
  }

  /**
   * Set the cmap node id.
   * 
   * @param id The cmap node id.
   */
  public void setNodeId(String id)
  {
    _nodeId = id;
  }

  /**
   * Set the resource label.
   * 
   * @param rl The resource label.
   */
  public void setResourceLabel(String rl)
  {
    _resourceLabel = rl;
  }

  /**
   * Set the resource name.
   * 
   * @param rn The resource name.
   */
  public void setResourceName(String rn)
  {
    _resourceName = rn;
  }

  /**
   * Get the MIMETypeRef.
   * 
   * @return the MIMEType <code>String</code> reference to the resource being tracked.
   */
  public String getMIMEType()
  {
    return _MIMEType;
  }

  /**
   * Set the MIMETypeRef
   * 
   * @param MIMEType The MIME type <code>String</code> reference.
   */
  public void setMIMEType(String MIMEType)
  {
    _MIMEType = MIMEType;
  }

  /**
   * Set the link type.
   * 
   * @param lType Type of link this represents.
   */
  public void setLinkType(int lType)
  {
    // Any int is accepted; nothing limits it to IN_LINK or OUT_LINK.
    _linkType = lType;
  }

  ///////////////////////////////////////////////////////////////////////
  // Public get methods for details.
  ///////////////////////////////////////////////////////////////////////

  /**
   * Get the ResourceReference of the linking resource.
   * 
   * @return ResourceReference of the linking resource.
   */
  public ResourceReference getResourceReference()
  {
    return _rr;
  }

  /**
   * Get the cmap name of the link.
   * 
   * @return The CMap name of the link.
   */
  public String getCmapName()
  {
    return _cmapName;
  }

  /**
   * Get the cmap node label.
   * 
   * @return The cmap node label.
   */
  public String getNodeLabel()
  {
    return _nodeLabel;
  }

  /**
   * Get the cmap node id.
   * 
   * @return The cmap node id.
   */
  public String getNodeId()
  {
    return _nodeId;
  }

  /**
   * Get the resource label.
   * 
   * @return The resource label.
   */
  public String getResourceLabel()
  {
    return _resourceLabel;
  }

  /**
   * Get the resource name.
   * 
   * @return The resource name.
   */
  public String getResourceName()
  {
    return _resourceName;
  }

  /**
   * Get the link type.
   * 
   * @return The link type.
   */
  public int getLinkType()
  {
    return _linkType;
  }
}
