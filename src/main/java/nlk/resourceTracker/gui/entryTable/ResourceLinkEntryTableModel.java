/*
 * Table model for resource link entries, showing six columns per row: link direction icon, concept
 * map name, node label, resource label, resource group and resource type. Cells are built on
 * demand from ResourceLinkEntry rows, with JLabels for the icon columns, which EntryTable's JLabel
 * renderer displays. Only the resource label column can be edited. An edit renames the matching
 * resource link inside the loaded concept map and saves that map through the parent
 * ResourceTrackerWnd's module. setEntryTable must be called before any edit, because setValueAt
 * reaches the parent window through the table.
 */
package nlk.resourceTracker.gui.entryTable;

import core.base.CoreWnd;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.I18N;

import edu.cyverix.exception.GenericXcp;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import nlk.base.ConceptMap;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resourceTracker.ResourceTrackerUtils;
import nlk.resourceTracker.data.ResourceLinkEntry;
import nlk.resourceTracker.gui.ResourceTrackerWnd;
import nlk.resourceTracker.gui.entryTable.entryTableFilter.NullEntryTableFilter;
import nlk.util.IconMapper;

public class ResourceLinkEntryTableModel extends EntryTableModel {

  private static final String BUNDLE_PATH = "nlk.resourceTracker.encodings.ResourceLinkEntryTableModel";	
  /**
   * initColumnNames runs inside the superclass constructor, before this class's instance fields
   * are initialized, so the bundle is held statically and created on first use.
   */
  private static I18N _I18N;
  
  /**
     * Constructor: Initializes the table model with the given data
     */
    public ResourceLinkEntryTableModel(Vector tableData) {
	// Both link icons start as null and column 0 shows no icon until setInLinkIcon and
	// setOutLinkIcon are called.
	super(tableData, null, null);
    }
    
    /* (non-Javadoc)
     * @see nlk.resourceTracker.gui.entryTable.EntryTableModel#initColumnNames()
     */
    protected Vector initColumnNames() {
    	if(_I18N == null){
    		_I18N = new I18N(BUNDLE_PATH);
    	}
    	Vector columnNames = new Vector();
	// The blank header belongs to the direction icon column; the order of these six names must
	// match the cases 0 to 5 in getValueAt.
	columnNames.add(" ");
	columnNames.add(_I18N.getString("ResourceLinkEntryTableHeader_Cmap"));
	columnNames.add(_I18N.getString("ResourceLinkEntryTableHeader_Node"));
	columnNames.add(_I18N.getString("ResourceLinkEntryTableHeader_ResourceLabel"));
	columnNames.add(_I18N.getString("ResourceLinkEntryTableHeader_ResourceGroup"));
	columnNames.add(_I18N.getString("ResourceLinkEntryTableHeader_ResourceType")); 
	
	return columnNames;
    }

 
    /* (non-Javadoc)
     * @see nlk.resourceTracker.gui.entryTable.EntryTableModel#setFilters()
     */
    protected Vector setFilters() {
    	Vector tableFilters = new Vector();
    	// With a single filter in the list, applyFilter acts only for id 0 and ignores every other
    	// id.
    	tableFilters.add(new NullEntryTableFilter(this));
	
    	return tableFilters;
    }

  /**
     * Retrieves the value at the given indecies
     */
  public Object getValueAt(int rowIndex, int columnIndex){
    ResourceLinkEntry links;
    String mimeType, resourceType; 
    JLabel resourceTypeLabel;
    // Any row or column outside range yields an empty string rather than an exception.
    if(!validateRow(rowIndex) || !validateColumn(columnIndex)){
	return "";
    }
    links = (ResourceLinkEntry) super._tableData.get(rowIndex);
    mimeType = links.getMIMEType();
    // A new label is built on every call, so returned labels are never shared between cells.
    resourceTypeLabel = new JLabel();
    switch(columnIndex){
    case 0:
	resourceTypeLabel.setText("");
      	/* link type 0 marks an incoming link */
      	if(links.getLinkType() == ResourceLinkEntry.IN_LINK){
	  resourceTypeLabel.setIcon(_inLinksIcon);
      	}else{
	  // Any link type other than IN_LINK is shown with the outgoing icon.
	  resourceTypeLabel.setIcon(_outLinksIcon);
      	}
      	resourceTypeLabel.setHorizontalAlignment(SwingConstants.CENTER);
      	return resourceTypeLabel;
    case 1:
	return links.getCmapName();
    case 2:
	return links.getNodeLabel();
    case 3:	
	return links.getResourceLabel();
    case 4:
	// Column 4 first maps the MIME type to its resource group key and takes the name and icon from
	// that key, while column 5 uses the MIME type directly.
	resourceType = IconMapper.getAssociatedResourceGroupKey(mimeType);
	resourceTypeLabel.setText(IconMapper.getUserFriendlyName(resourceType));
	resourceTypeLabel.setIcon(IconMapper.getAssociatedIcon(resourceType));
	return resourceTypeLabel;
    case 5:
	resourceTypeLabel.setText(IconMapper.getUserFriendlyName(mimeType));
	resourceTypeLabel.setIcon(IconMapper.getAssociatedIcon(mimeType));
	return resourceTypeLabel;
    }
    return "";
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex){
    CoreWnd parentWnd = super._table.getParentWnd();	  
    ResourceLinkEntry link = (ResourceLinkEntry) super._viewData.get(rowIndex);
    try{
      	ResourceInfo ri = link.getTrackedEntry().getResourceInfo();
      	ResourceReference rr = link.getResourceReference();
      	String newName = ResourceTrackerUtils.eliminateWhiteSpace((String) aValue);
      	ResourceTrackerWnd resourceTrackerWnd = null;
      	// Edits are dropped silently when the parent window is not a ResourceTrackerWnd.
      	if(parentWnd instanceof ResourceTrackerWnd){
	  		resourceTrackerWnd = (ResourceTrackerWnd) parentWnd;
      	}else{
      	    return;
      	}
      	// An incoming link loads its map from the resource reference, while an outgoing link loads
      	// it from the tracked entry's resource info; this load runs for every column, before the
      	// switch.
      	ConceptMap cmap = (link.getLinkType() == ResourceLinkEntry.IN_LINK) ? 
	    	resourceTrackerWnd.getResourceTrackerMod().getConceptMap(rr, null) : 
	    	resourceTrackerWnd.getResourceTrackerMod().getConceptMap(ri, null);
	
    	switch(columnIndex){
    	case 0:
	    	break;
    	case 1:
	    	break;
    	case 2:
	    	break;
    	case 3:
	    	Node conceptRef = null;
	    	try{
				// The node id is tried first as a concept and then as a linking phrase; if neither
				// is found, the trace is printed and nothing changes.
				conceptRef = cmap.getConceptRef(new ObjectId(link.getNodeId()));	  
	    	}catch(ItemNotFoundXcp ie){
				try{
		    		conceptRef = cmap.getLinkingPhraseRef(new ObjectId(link.getNodeId()));	
				}catch(ItemNotFoundXcp ir){
		    		ir.printStackTrace();
		    		break;
				}
	    	}
			
		Enumeration resourceGroups = conceptRef.getResourceGroupRefs();	  
	
	    	/* for each resource group to resolve what resource link is being talked about in this entry */
	    	ResourceGroup rg;
	    	
	    	while(resourceGroups.hasMoreElements()){
		    	rg = (ResourceGroup) resourceGroups.nextElement();
		    	System.out.println(" * rg " + rg);
		    	Enumeration resourceLinks = rg.getAllResourceLinkRefs();
		    	ResourceLink resourceLink;
			
		    	while(resourceLinks.hasMoreElements()){
		    		resourceLink = (ResourceLink) resourceLinks.nextElement();
					
		    		// Only the first link whose name equals the entry's current label is renamed,
		    		// and the return stops the search after saving; if no name matches, nothing is
		    		// saved.
		    		if(resourceLink.getResourceName().equals(link.getResourceLabel())){
						resourceLink.setResourceName(newName);
						resourceTrackerWnd.getResourceTrackerMod().saveResource(cmap, null);
				    	link.setResourceLabel(newName);
				    	fireTableCellUpdated(rowIndex, columnIndex);
				    	return;
		    		}
		    	}
	    	}
		
	    	break;
    	case 4:
	    	break;
    	case 5:
	    	break;
    	}
    }catch(IOException ioe){
      	ioe.printStackTrace();
    }catch(ResioXcp rio){
      	rio.printStackTrace();
    }catch(NoReplyEvtXcp ne){
      ne.printStackTrace();
    }catch(InvalidParameterXcp ip){
      	ip.printStackTrace();
    }catch(GenericXcp gne){
      gne.printStackTrace();
    }
  }

  public boolean isCellEditable(int rowIndex, int columnIndex){
    // Only column 3 reports as editable, which matches the one case setValueAt acts on.
    switch(columnIndex){
    case 0:
      return false;
    case 1:
      return false;
    case 2: 
      return false;
    case 3:
      return true;
    case 4: 
      return false;
    case 5:	
      return false;
    }
    return false;
  }

}
