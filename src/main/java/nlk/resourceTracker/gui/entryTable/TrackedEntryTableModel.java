package nlk.resourceTracker.gui.entryTable;

import core.base.CoreWnd;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resourceTracker.ResourceTrackerUtils;
import nlk.resourceTracker.data.TrackedEntry;
import nlk.resourceTracker.gui.ResourceTrackerWnd;
import nlk.resourceTracker.gui.entryTable.entryTableFilter.ShowAllResourcesEntryTableFilter;
import nlk.resourceTracker.gui.entryTable.entryTableFilter.ShowDuplicateResourcesEntryTableFilter;
import nlk.resourceTracker.gui.entryTable.entryTableFilter.ShowUnusedResourcesEntryTableFilter;
import nlk.util.IconMapper;
import nlk.util.resourceChoosers.EditLinkDialog;

/**
 * Defines a table in which individual entries are arranged vertically
 * along rows and their properties are arranged horizontally along columns.
 * The table shows a filtered view of the tracked entry data with a
 * maximum of one row per entry. Thus, for each row, the columns identify
 * individual properties of the entry. If a resource has many links to other
 * resources, the number of incoming and outgoing links are shown, instead 
 * of each individual link and the resources it points to, along with details
 * of said resources.
 */
public class TrackedEntryTableModel extends EntryTableModel {

	/** Integer ID that identifies the filter which shows all resources. */
	public static final int FILTER_SHOW_ALL_RESOURCES                = 0;
	/** Integer ID that identifies the filter which shows duplicate resources. */
	public static final int FILTER_SHOW_DUPLICATE_RESOURCES          = 1;
	/** Integer ID that identifies the filter which shows unused resources. */
	public static final int FILTER_SHOW_UNUSED_RESOURCES             = 2;
	/** String literal that identifies the path to the resource bundle. */
	private static final String BUNDLE_PATH = "nlk.resourceTracker.encodings.TrackedEntryTableModel";    
	/** Internationalization utility object for getting localized resources. */
	private static I18N _I18N = null;
    
    /**
     * Constructs a new table model with the column headers and default filters 
     * defined.
     */
    public TrackedEntryTableModel(Vector tableData) {
        super(tableData, null, null);
    }

    /**
     * Writes a set of column headers (in their order of appearance) to a
     * <code>Vector</code>.
     *
     * @return Set of column header names for this model.
     */
    protected Vector initColumnNames() {
        // The bundle is loaded once and shared by all instances. getValueAt and setValueAt also
        // read _I18N, so they rely on this method having run first.
        if (_I18N == null) {_I18N = new I18N(BUNDLE_PATH);}
        
        Vector columnDefinitions = new Vector();
        
		// The order here fixes the column indices 0 to 13 used in getValueAt, setValueAt and
		// isCellEditable. Inserting a header shifts every later case. Column 0 has a blank header
		// because it holds only the warning icon.
		columnDefinitions.add(" ");
		columnDefinitions.add(_I18N.getString("TrackedEntryTableHeader_ResourceName"));
		columnDefinitions.add(_I18N.getString("TrackedEntryTableHeader_LinkedBy"));
		columnDefinitions.add(_I18N.getString("TrackedEntryTableHeader_LinksTo"));
		columnDefinitions.add(_I18N.getString("TrackedEntryTableHeader_ResourceGroup"));
		columnDefinitions.add(_I18N.getString("TrackedEntryTableHeader_ResourceType"));
		columnDefinitions.add(_I18N.getString("TrackedEntryTableHeader_Creator"));
		columnDefinitions.add(_I18N.getString("TrackedEntryTableHeader_MIMEType"));
		columnDefinitions.add(_I18N.getString("TrackedEntryTableHeader_Owner"));
		columnDefinitions.add(_I18N.getString("TrackedEntryTableHeader_Description"));
		columnDefinitions.add(_I18N.getString("TrackedEntryTableHeader_Path"));
        columnDefinitions.add(_I18N.getString("TrackedEntryTableHeader_CreatedDate"));
		columnDefinitions.add(_I18N.getString("TrackedEntryTableHeader_ModifiedDate"));
		columnDefinitions.add(_I18N.getString("TrackedEntryTableHeader_Size"));
        
        return columnDefinitions;
    }

    /**
     * Writes a set of filter objects (in their order of application) to a
     * <code>Vector</code>, and sets the default filter ID mapping.
     *
     * @return Set of <code>EntryTableFilter</code> objects.
     */
    protected Vector setFilters() {
        Vector filters = new Vector();

		// Position in this Vector must equal the FILTER_* constants (0 all, 1 duplicate, 2
		// unused). Reordering changes which filter an ID selects.
		filters.add(new ShowAllResourcesEntryTableFilter(this));    // 0
		filters.add(new ShowDuplicateResourcesEntryTableFilter(this));  // 1
		filters.add(new ShowUnusedResourcesEntryTableFilter(this)); // 2
        
        return filters;
    }

    /**
     * Returns the specified information about a tracked entry to the caller,
     * who must provide row and column coordinates. The column argument (index
     * of the property) can be safely hard-coded in this case because the
     * previously defined headers never change. (More convenient than getting
     * the header Vector's position or label.)
     * 
     * @param row      Row coordinate for the entry in reference.
     * @param column   The attribute being queried.
     * @return         The column-specific information about the entry.
     */
    public Object getValueAt(int row, int column) {
        if (validateRow(row) && validateColumn(column)) {
            
            // The row indexes the filtered view data, not the full table data.
            TrackedEntry entry = (TrackedEntry) _viewData.get(row);
            ResourceInfo resourceInfo = entry.getResourceInfo();
            
            MIMEType resourceMIMETypeRef =
				 resourceInfo.getResourceMIMETypeRef();
             
            JLabel tmpLabel = new JLabel();
            
            // Icon-bearing columns return a JLabel; the others return plain values.
            switch (column) {
                case 0:
                    tmpLabel.setText("");
                    // Entries with no incoming links get the warning icon, the same test the
                    // unused-resources filter applies.
                    tmpLabel.setIcon((entry.getInLinkNum() == 0) ? _warningIcon : null);
                    return tmpLabel;
                case 1:
                    return resourceInfo.getResourceName();
                case 2:
                    return new Integer(entry.getInLinkNum());
                case 3:
                    return new Integer(entry.getOutLinkNum());
                case 4:
                    // Aliases show the shortcut label and the resource's own icon instead of a
                    // group looked up by MIME type.
                    if (resourceMIMETypeRef.getMajorType().equals("x-nlk-alias")) {
						tmpLabel.setText(_I18N.getString("TrackedEntryTableCell_Shortcut"));
                        tmpLabel.setIcon(IconMapper.getResourceIcon(resourceInfo));
                    } else {
						String resourceGroup =
							IconMapper.getAssociatedResourceGroupKey(resourceMIMETypeRef.toString());
                    	tmpLabel.setText(IconMapper.getUserFriendlyName(resourceGroup));
                    	tmpLabel.setIcon(IconMapper.getAssociatedIcon(resourceGroup));
                    }
                    return tmpLabel;
                case 5:
                    if (resourceMIMETypeRef.getMajorType().equals("x-nlk-alias")) {
						tmpLabel.setText(_I18N.getString("TrackedEntryTableCell_Shortcut"));
                        tmpLabel.setIcon(IconMapper.getResourceIcon(resourceInfo));
                    } else {
                    	tmpLabel.setText(
							IconMapper.getUserFriendlyName(resourceMIMETypeRef.toString()));
                    	tmpLabel.setIcon(IconMapper.getResourceIcon(resourceInfo));
                    }
                    return tmpLabel;
                case 6:
                    return resourceInfo.getResourceCreator();
                case 7:
                    return resourceInfo.getResourceMIMETypeRef();
                case 8:
                    return resourceInfo.getResourceOwner();
                case 9:
                    return resourceInfo.getResourceDescription();
                case 10:
                    return entry.getPath();
                case 11:
                    return resourceInfo.getTimeResourceAddedRef();
                case 12:
                    return resourceInfo.getTimeResourceModifiedRef();
                case 13:
                    // For example, a size of 2048 shows as 2048 followed by the localized bytes
                    // suffix.
                    return new StringBuffer().
                        append(resourceInfo.getResourceSize()).
						append(_I18N.getString("TrackedEntryTableCell_Bytes")).toString();
                default:
                    break;
            }
        }
        // Unmatched columns yield an empty string rather than null.
        return "";
    }
    
    /**
     * Sets the property <code>value</code> for the entry identified by
     * the specified <code>row</code> and <code>column</code> coordinates.
     * 
     * @param value    The new value.
     * @param row      Row coordinate for the entry in reference.
     * @param column   The attribute being set.
     */
    public void setValueAt(Object value, int row, int column) {
		
		CoreWnd parentWnd = _table.getParentWnd();
		
		TrackedEntry entry = (TrackedEntry) _viewData.get(row);
		
		try {
			
			// Edits go to a clone so the entry stays unchanged if the save below throws. The entry
			// is replaced only after the save succeeds.
			ResourceInfo resourceInfo = 
				(ResourceInfo) entry.getResourceInfo().clone();
				
			// The text passes through eliminateWhiteSpace before any check, so the name tests
			// below see the processed value.
			String msg = ResourceTrackerUtils.eliminateWhiteSpace((String) value);
			
			// Only columns 1 (name) and 9 (description) are written; every other column returns
			// without saving, matching isCellEditable.
			switch (column) {
				case 0:
					return;
				case 1:
					// An invalid or empty name shows an error and leaves the entry as it was.
					if (EditLinkDialog.isResourceNameValid(msg) &&
						msg.length() != 0) {
						resourceInfo.setResourceName(msg);
					} else {
						CoreOptionPane.showMessage(parentWnd,
							_I18N.getString("CoreOptionPaneTitle_InvalidResourceName"),
							_I18N.getString("CoreOptionPaneMsg_InvalidResourceName"),
							JOptionPane.ERROR_MESSAGE);
						return;
					}
					break;
				case 2:
					return;
				case 3:
					return;
				case 4:
					return;
				case 5:
					return;
				case 6:
					return;
				case 7:
					return;
				case 8:
					return;				
				case 9:
					resourceInfo.setResourceDescription(msg);
					break;
				case 10:
					return;
				case 11:
					return;
				case 12:
					return;
				case 13:
					return;
				default:
					break;
			}
			
			// The change is saved and shown only when the table sits in a ResourceTrackerWnd;
			// elsewhere the edit is dropped.
			if (parentWnd instanceof ResourceTrackerWnd) {
				((ResourceTrackerWnd) parentWnd).
					getResourceTrackerMod().setResourceInfo(resourceInfo, null);
					
				entry.setResourceInfo(resourceInfo);
				// Views are notified only after the entry holds the saved info.
				fireTableCellUpdated(row, column);
			}
		} catch (ResioXcp rx) {
			// 40: the new resource name is already in use
    		if (rx.getCode() == 40) {
				CoreOptionPane.showMessage(parentWnd,
					_I18N.getString("CoreOptionPaneTitle_DuplicateResourceName"),
					_I18N.getString("CoreOptionPaneMsg_DuplicateResourceName"),
					JOptionPane.ERROR_MESSAGE);
    		}
    		// Failures are only printed. The cell keeps its previous value because the entry was
    		// never replaced.
    		rx.printStackTrace();
    	} catch (NoReplyEvtXcp ne) {
    		ne.printStackTrace();
		} catch (InvalidParameterXcp ip) {
			ip.printStackTrace();
    	} catch (CloneNotSupportedException ee) {
			ee.printStackTrace();
		}
    }
      
    /**
     * Returns whether the tracked entry at the specified coordinates of the
     * table is editable. We allow the resource name and description to be
     * edited in the table.
     * 
     * @param row      Row coordinate for the entry in reference.
     * @param col      The attribute being queried.
     * @return         Boolean flag indicating whether it is editable.
     */
    public boolean isCellEditable(int row, int col) {
        // Must stay in step with setValueAt: only the name and description columns are editable.
        switch(col) {
            case 0:
                return false;
            case 1:
                return true;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            case 6:
                return false;
            case 7:
                return false;
            case 8:
                return false;
            case 9:
                return true;
            case 10:
                return false;
            case 11:
                return false;
            case 12:
                return false;
            case 13:
                return false;
            default:
                break;
        }
        return false;
    }    
}
