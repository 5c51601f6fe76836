package nlk.resourceTracker.data;

import java.util.Vector;

import nlk.base.ResourceInfo;

/**
 * The ResourceTracker main data class that encapsulates a ResourceInfo,
 * providing linkage and navigation capabilities for the ResourceTracker.
 * 
 */
public class TrackedEntry
{
  /** Vector of in link data items. */
  private Vector _inLinkVector;
  /** Vector of out link data items. */
  private Vector _outLinkVector;
  /** The resource info. */
  private ResourceInfo _ri;
  /** String representing path to resource. */
  private String _resourcePath;
  
  /**
   * Constructor.
   * 
   * @param inVector Vector of InLink instances.
   * @param outVector Vector of OutLink instances.
   * @param ri The ResourceInfo object.
   * @param path The path to the resource.
   */
  public TrackedEntry(Vector inVector,Vector outVector,ResourceInfo ri,String path)
  {
    // Both vectors are kept by reference, so later changes made through the caller's vectors show
    // up here. A null vector makes getInLinkNum, getOutLinkNum and toString throw.
    _inLinkVector = inVector;
    _outLinkVector = outVector;
    _ri = ri;
    _resourcePath = path;
  }
  
  /////////////////////////////////////////////////////////////////////
  // Overridden java.lang.Object methods
  /////////////////////////////////////////////////////////////////////
  
  /**
   * See if <code>candidate</code> is the same as this.
   * 
   * @param candidate TrackedEntry to compared against.
   * 
   * @return true if argument is refers to the same resource, otherwise false.
   */
  public boolean equals(Object candidate)
  {
    // Only an exact class match can be equal. The path and both link vectors play no part in
    // equality.
    if(candidate != null && getClass() == candidate.getClass())
    {
      TrackedEntry te = (TrackedEntry)candidate;
      // _ri must be non-null; two entries for the same ResourceInfo are equal whatever their
      // links.
      return _ri.equals(te.getResourceInfo());
    }
    
    return false;
  }
  
  /**
   * Get a hash code that agrees with <code>equals</code>: that of the resource info.
   */
  public int hashCode()
  {
    return _ri.hashCode();
  }
  
  /**
   * Get a string representation of this class.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    
    // The resource info, its resource id and both vectors must be non-null here.
    buf.append("\nResource Name = ");
    buf.append(_ri.getResourceName());
    buf.append("\nResource Id = ");
    buf.append(_ri.getResourceId().toString());
    buf.append("\nIn Links = ");
    buf.append(getInLinkNum());
    buf.append("\nOut Links = ");
    buf.append(getOutLinkNum());
    buf.append("\nResource Path = ");
    buf.append(_resourcePath);
    
    return buf.toString();
  }
  
  /////////////////////////////////////////////////////////////////////
  // InLink data access methods.
  /////////////////////////////////////////////////////////////////////
  
  /**
   * Get the number of in links.
   * 
   * @return The number of links to this resource.
   */
  public int getInLinkNum()
  {
    // Counts whatever the vector holds, with no check of element type.
    return _inLinkVector.size();
  }
  
  /**
   * Get the <code>Vector</code> of in links.
   * 
   * @return The <code>Vector</code> of links to this resource.
   */
  public Vector getInLinkVector()
  {
    // The live vector is returned, so edits by the caller change this entry's in links.
    return _inLinkVector;
  }
  
  /**
   * Load the <code>InLinks</code> data.
   * 
   * @param inVector The <code>Vector</code> of links to this resource.
   */
  public void setInLinkVector(Vector inVector)
  {
    // The vector is kept by reference; the old one is dropped.
    _inLinkVector = inVector;
  }
  
  /////////////////////////////////////////////////////////////////////
  // OutLink data access methods.
  /////////////////////////////////////////////////////////////////////
  
  /**
   * Get the number of outgoing links.
   * 
   * @return The number of links from this resource.
   */
  public int getOutLinkNum()
  {
    return _outLinkVector.size();
  }
  
  /**
   * Get the <code>Vector</code> of outgoing links.
   * 
   * @return The <code>Vector</code> of links from this resource.
   */
  public Vector getOutLinkVector()
  {
    // The live vector is returned, so edits by the caller change this entry's out links.
    return _outLinkVector;
  }
  
  /**
   * Load the <code>OutLinks</code> data.
   * 
   * @param outVector The <code>Vector</code> of links from this resource.
   */
  public void setOutLinkVector(Vector outVector)
  {
    _outLinkVector = outVector;
  }
  
  /////////////////////////////////////////////////////////////////////
  // ResourceInfo data access methods.
  /////////////////////////////////////////////////////////////////////
  
  /**
   * Get the ResourceInfo.
   * 
   * @return ResourceInfo for this entry.
   */
  public ResourceInfo getResourceInfo()
  {
    return _ri;
  }
  
  /**
   * Set the ResourceInfo.
   * 
   * @param ri Set the ResourceInfo for this entry.
   */
  public void setResourceInfo(ResourceInfo ri)
  {
    _ri = ri;
  }
  
  /////////////////////////////////////////////////////////////////////
  // Path data access methods.
  /////////////////////////////////////////////////////////////////////
  
  /**
   * Get the resource path.
   * 
   * @return The path to the resource.
   */
  public String getPath()
  {
    return _resourcePath;
  }
  
  /**
   * Set the path to the resource.
   * 
   * @param resPath The path to the resource.
   */
  public void setPath(String resPath)
  {
    _resourcePath = resPath;
  }
}
