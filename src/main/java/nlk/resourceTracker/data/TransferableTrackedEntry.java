package nlk.resourceTracker.data;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Vector;

import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.util.IconMapper;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.LinkEntry;

/** This class is the transferable for TrackedEntrys. */
public class TransferableTrackedEntry implements Transferable
{
	// Static TrackedEntry data instance variables.
	public static final String TRANSFERABLE_NAME   = "TransferableTrackedEntry";
	/**
	 * These two names are what isDataFlavorSupported matches, and they are the presentable names
	 * of the two flavors built below.
	 */
	public static final String TRACKED_ENTRY_NAME  = "TrackedEntry";
		
	/////////////////////////////////////////////////////////////////////
	// Instance variables.
	/////////////////////////////////////////////////////////////////////
	/** TrackedEntry being held in this transferable. */
	private TrackedEntry	  _te;
	/** Link entries built from the tracked entry. */
	private Vector		  _trackedEntryEntries;
	/** Array of DataFlavors that this transferable supports. */
	private DataFlavor[]      _dataFlavors;
	
	
	/**
	 * Initialize <code>TransferableTrackedEntry</code> with a dragged tracked entry
	 * and build the link entry for its resource.
	 *
	 * @param te TrackedEntry that is being included in this transferable.
	 */
	public TransferableTrackedEntry(TrackedEntry te)
	{
		// te must be non-null: a NullPointerException from te.getResourceInfo() is not a ResioXcp
		// and leaves the constructor.
		_te = te;
	
		// This transferable supports its own flavor and the folder entries flavor.
		_dataFlavors = new DataFlavor[]
		{
		  TransferableTrackedEntry._transferableTrackedEntryFlavor,
		  FolderEntry.FOLDER_ENTRIES_FLAVOR
		};

		// Created before the try, so getTransferData returns an empty vector, not null, when the
		// lookup below fails.
		_trackedEntryEntries = new Vector();

		try
		{
		  // The reference is built from the cached server and project ids plus the resource id.
		  ResourceInfo ri = te.getResourceInfo();
		  ResourceReference rr = new ResourceReference(ri.getCachedServerId(),
		  		
		  ri.getCachedProjectId(),
		  ri.getResourceId());
		
		  // This server lookup may throw ResioXcp; then no link entry is added.
		  Vector path = PrivServer.getPrivServer().getFolderPathToResource(ri.getCachedProjectId(),ri.getResourceId());
		  ResourceLink rdle = new ResourceLink(rr,
		  ri.getResourceName(),
		  ri.getResourceDescription(),
		  ri.getResourceName(),
		  ri.getResourceMIMETypeRef(),
		  path);
		  // The icon group key comes from the MIME type string, so the MIME type ref must be
		  // non-null.
		  LinkEntry rce = new LinkEntry(rdle,IconMapper.getAssociatedResourceGroupKey(ri.getResourceMIMETypeRef().toString()));
		  _trackedEntryEntries.addElement(rce);
		}
		catch(ResioXcp rx)
		{
		  // The failure is only printed; the caller still gets a transferable holding zero
		  // entries.
		  rx.printStackTrace();
		}
	}
	
	/////////////////////////////////////////////////////////////////////
	// Public access methods.
	/////////////////////////////////////////////////////////////////////

	/**
	 * Get the selected TrackedEntry.
	 */
	public TrackedEntry getTrackedEntry()
	{
		return _te;
	}
	
	/////////////////////////////////////////////////////////////////////
	// Implement Transferable interface.
	/////////////////////////////////////////////////////////////////////

	/** 
	 * Test to see if <code>flavor</code> is supported.
	 *
	 * @param flavor The <code>DataFlavor</code> to test support for.
	 * @see DataFlavor
	 *
	 * @return <code>true</code> if supported, otherwise <code>false</code>.
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		// Matching is by presentable name only, not MIME type. _trackedEntryFlavor passes this
		// test though getTransferDataFlavors does not list it. A null flavor throws.
		return (flavor.getHumanPresentableName().equals(
		TransferableTrackedEntry.TRANSFERABLE_NAME) ||
		flavor.getHumanPresentableName().equals(
		TransferableTrackedEntry.TRACKED_ENTRY_NAME));
	}	

	/**
	 * Get transferable data.  The link entries are returned regardless of
	 * <code>flavor</code>.
	 *
	 * @param   flavor Desired DataFlavor.
	 *
	 * @return  Transferable data.
	 * @see		DataFlavor
	 */
	public Object getTransferData(DataFlavor flavor)
	{
		// The same live vector is returned for every flavor, including unsupported ones.
		return _trackedEntryEntries;
	}

	/**
	 * Get the DataFlavor's that this transferable supports.
	 *
	 * @return Array of DataFlavor instances the support data query.
	 * @see DataFlavor
	 */
	public DataFlavor[] getTransferDataFlavors()
	{
		// The internal array is returned, so a caller changing it changes later answers.
		return _dataFlavors;
	}
	
	/////////////////////////////////////////////////////////////////////
	//  Define transferable base DataFlavor.
	/////////////////////////////////////////////////////////////////////
	
    /** Simply stores the data flavor for the transferable object. */
	public static DataFlavor _transferableTrackedEntryFlavor = new DataFlavor(TransferableTrackedEntry.class,
		TRANSFERABLE_NAME);
	
	/** Simply stores the data flavor for trackedentrys. */
	public static DataFlavor _trackedEntryFlavor = new DataFlavor(TrackedEntry.class,
		TRACKED_ENTRY_NAME);
}
