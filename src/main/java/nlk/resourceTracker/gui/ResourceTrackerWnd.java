package nlk.resourceTracker.gui;

import core.base.Core;
import core.base.CoreWnd;
import core.exception.ImageNotFoundXcp;
import core.util.CoreProgressDialog;
import core.util.I18N;
import core.util.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import nlk.base.ResourceInfo;
import nlk.resourceTracker.ResourceTracker;
import nlk.resourceTracker.ResourceTrackerMod;
import nlk.resourceTracker.ResourceTrackerUtils;
import nlk.resourceTracker.data.ResourceLinkEntry;
import nlk.resourceTracker.data.TrackedEntry;
import nlk.resourceTracker.gui.entryTable.EntryTable;
import nlk.resourceTracker.gui.entryTable.ResourceLinkEntryTableModel;
import nlk.resourceTracker.gui.entryTable.TrackedEntryDragGestureListener;
import nlk.resourceTracker.gui.entryTable.TrackedEntryTableModel;

/**
 * Window with a resource selection side panel on the left and two stacked tables on the right. The
 * top table lists tracked entries; the bottom table lists the in-links and out-links of the entry
 * last clicked in the top table.
 */
public class ResourceTrackerWnd extends CoreWnd
{
    public final static String	WND_NAME = "ResourceTrackerWnd";
    
    private final static int DEFAULT_WND_WIDTH		= 700;
    private final static int DEFAULT_WND_HEIGHT		= 500;
    private final static String IN_LINK_IMAGE_NAME = "in_links.gif";
    private final static String OUT_LINK_IMAGE_NAME = "out_links.gif";
    
    private final static String BUNDLE_PATH = "nlk.resourceTracker.encodings.ResourceTrackerWnd";
    static I18N _I18N;
    
    /** Contains the column check state used for the tracked entry table. */
    private boolean[] _checkedColumns ;
    
    /** The tables containing the resource links and the tracked resources. */
    EntryTable _resourceLinkEntryTable;
    EntryTable _trackedEntryTable;
    
    /**
     * The ResourceTracker.
     */
    ResourceTracker _resourceTracker;
    
    /**
     * The Module.
     */
    ResourceTrackerMod _rtMod;
    
    /** Contains the window title for this window minus any text. */
    private String _wndTitle;
    
    /******************************************************
	 *
	 * ResourceTrackerWnd
	 *
	 *****************************************************/
    public ResourceTrackerWnd( Core kc )
    {
        super( kc );
        
        // The bundle is static, so it is created on the first construction and shared by every
        // later window.
        if( _I18N == null )
        	_I18N = new I18N(BUNDLE_PATH);
        
        _wndTitle = _I18N.getString("WindowTitle_ResourceTracker");
    }
    
    public static String getStaticWndType(){ return WND_NAME; }		
    
    public String getContainerType(){ return WND_NAME; }
    
    /******************************************************
     *
     * init
     *
     *****************************************************/
    public void init( boolean delayKnowledge )
    {
        // The table fields exist only after initWnd has run. setModule, setViewOptions and the
        // loaders dereference them, so none of these may be called before init.
        initWnd();
        
        super.init( delayKnowledge );
    }
    
    public void setResourceTracker(ResourceTracker resourceTracker)
    {
        _resourceTracker = resourceTracker;
        
        // The title becomes "<window title> - <resource name>". A null tracker fails here with a
        // NullPointerException.
        setTitle(_wndTitle + " " + "-" + " " + _resourceTracker.getKMResourceInfo().getResourceName());
    }
    
    /**
     * Returns the ResourceTracker associated with this window.
     * 
     * @return ResourceTracker
     */
    public ResourceTracker getResourceTracker()
    {
        return _resourceTracker;
    }
    
    /**
     * Returns the ResourceTrackerMod.
     * 
     * @return ResourcTrackerMod;
     */
    public ResourceTrackerMod getResourceTrackerMod()
    {
        return _rtMod;
    }
    
    /**
     * Sets the ResourceTracker mod and add as observer.
     * 
     * @param rtm the module
     */
    public void setModule( ResourceTrackerMod rtm )
    {
        // Must run after init because it uses both tables. If an image is missing, the stack trace
        // is printed and the tables receive a null icon instead of failing.
        _rtMod = rtm;
        
        ImageIcon inLinkIcon = null;
        ImageIcon outLinkIcon = null;
        
        try
        {
            // Get the link images for the table models.
            inLinkIcon = ImageLoader.getImageAsImageIcon(_rtMod, IN_LINK_IMAGE_NAME);
            outLinkIcon = ImageLoader.getImageAsImageIcon(_rtMod, OUT_LINK_IMAGE_NAME);
        }
        catch(ImageNotFoundXcp infx)
        {
            infx.printStackTrace();
        }
        
        // Set the link images for the table models.
        _trackedEntryTable.setInLinkIcon(inLinkIcon);
        _trackedEntryTable.setOutLinkIcon(outLinkIcon);

        _resourceLinkEntryTable.setInLinkIcon(inLinkIcon);
        _resourceLinkEntryTable.setOutLinkIcon(outLinkIcon);
        
        // Add Observers
		_trackedEntryTable.getEntryTableObservable().addObserver(_rtMod);
		
		_resourceLinkEntryTable.getEntryTableObservable().addObserver(_rtMod);
    }
    
    /******************************************************
     *
     * initWnd
     *
     *****************************************************/
    private void initWnd()
    {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        
        // Init side panel.
        ResourceSelectionSidePanel leftPanel = 
			new ResourceSelectionSidePanel(this);
        
        // Weight 0.0 keeps the side panel at its preferred size. The right panel, at weight 1.0,
        // takes all extra space.
        mainPanel.add(leftPanel,  new GridBagConstraints(
                0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(13, 13, 13, 13), 0, 0));
        
        // Init right panel.
        JPanel rightPanel = new JPanel(new GridBagLayout());
        
        // Init TrackedEntryTable and add to scroll pane.
        _trackedEntryTable = 
			    new EntryTable(new TrackedEntryTableModel(ResourceTrackerUtils.EMPTY_VECTOR),
			    		this);
        // The model keeps a back-reference to its table, so it is set right after the table is
        // built.
        _trackedEntryTable.getEntryTableModel().setEntryTable(_trackedEntryTable);
        // One flag per column, in the order ViewOptionsDlg creates its check boxes. Resource name,
        // linked by, links to, group, type, path, created date and modified date start shown.
        // Creator, MIME type, owner, description and size start hidden. The array must hold 13
        // entries, or the dialog will index past its end.
        _checkedColumns = new boolean[]{true,true,true,true,true,false,false,false,false,true,true,true,false};
        // Must follow the table's creation, because setViewOptions works on _trackedEntryTable.
        setViewOptions(_checkedColumns);
        TrackedEntryDragGestureListener dgl = new TrackedEntryDragGestureListener(_trackedEntryTable);
        _trackedEntryTable.setUpDrag(dgl);
        
		// Add click listener on tracked entry table.
		_trackedEntryTable.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Swing delivers a click-count-1 event before the count-2 event. A double click
				// therefore refreshes the link table first and then opens the resource.
				if(e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1 )
				{
					Point p = new Point(e.getX(), e.getY());

					int viewRow = _trackedEntryTable.rowAtPoint(p);
					
					Vector tableData = _trackedEntryTable.getViewData();
					
					// The clicked row is a view index. It is converted to a model index before it
					// indexes the table data.
					int row = _trackedEntryTable.getModelIndex(viewRow);
					
					Vector linkVector = new Vector();
					
					// Observers are told of the selection before the link table is refilled.
					_trackedEntryTable.getEntryTableObservable().setChangedAndNotify("Row Selected");
					
					TrackedEntry trackedEntry = (TrackedEntry)tableData.get(row);
					
					// Link rows are listed with in-links first, followed by out-links.
					linkVector.addAll(trackedEntry.getInLinkVector());
					linkVector.addAll(trackedEntry.getOutLinkVector());
					
					// Old links are cleared before the new ones are set, so nothing from the
					// previous selection remains.
					_resourceLinkEntryTable.clearTableData();
					_resourceLinkEntryTable.setTableData(linkVector);
					_resourceLinkEntryTable.repaint();
				}
				else if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 )
				{
					Point p = new Point(e.getX(), e.getY());

					int viewRow = _trackedEntryTable.rowAtPoint(p);

					Vector tableData = _trackedEntryTable.getViewData();
					
					int row = _trackedEntryTable.getModelIndex(viewRow);
					
					TrackedEntry trackedEntry = (TrackedEntry)tableData.get(row);
					
					ResourceInfo kri = trackedEntry.getResourceInfo();
					
					try
					{
						// A failure to open is only printed; the window stays as it is.
						_rtMod.openResource(kri);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		});
        
        // Add TrackedEntryTable to scroll pane
        JScrollPane scrollPane = new JScrollPane(_trackedEntryTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.setPreferredSize(new Dimension(500, 200));
		
        // Both tables have weighty 1.0, so they split the extra height equally.
        rightPanel.add(scrollPane, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.BOTH, new Insets(13, 0, 13, 13), 0, 0));
        
        // Init ResourceLinkTable and add to scroll pane.
		_resourceLinkEntryTable = 
				new EntryTable(new ResourceLinkEntryTableModel(ResourceTrackerUtils.EMPTY_VECTOR),
						this);
		_resourceLinkEntryTable.getEntryTableModel().setEntryTable(_resourceLinkEntryTable);
		
		// Add click listener on resource link entry table.
		_resourceLinkEntryTable.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1 )
				{
					Point p = new Point(e.getX(), e.getY());

					int viewRow = _resourceLinkEntryTable.rowAtPoint(p);
					
					Vector tableData = _resourceLinkEntryTable.getViewData();
					
					int row = _resourceLinkEntryTable.getModelIndex(viewRow);
					
					_resourceLinkEntryTable.getEntryTableObservable().setChangedAndNotify("Row Selected");
					
					ResourceLinkEntry rle = (ResourceLinkEntry)tableData.get(row);
					
					ResourceTrackerUtils.debug("ResourceTrackerWnd","mouseClicked","\n" + rle.toString());
				}
				else if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 )
				{
					Point p = new Point(e.getX(), e.getY());

					int viewRow = _resourceLinkEntryTable.rowAtPoint(p);

					Vector tableData = _resourceLinkEntryTable.getViewData();
					
					int row = _resourceLinkEntryTable.getModelIndex(viewRow);
					
					ResourceLinkEntry rle = (ResourceLinkEntry)tableData.get(row);
					
					try
					{
						_rtMod.openResource(rle.getResourceReference(), rle.getResourceName());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		});

		// Add ResourceLinkTable to scroll pane
		JScrollPane scrollPane2 = new JScrollPane(_resourceLinkEntryTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane2.getViewport().setBackground(Color.WHITE);
		scrollPane2.setPreferredSize(new Dimension(500, 200));
		
		// Row 1, below the tracked table. The top inset is 0 because the upper scroll pane's
		// bottom inset of 13 already gives the gap.
		rightPanel.add(scrollPane2, new GridBagConstraints(
							0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
							GridBagConstraints.BOTH, new Insets(0, 0, 13, 13), 0, 0));
        
        mainPanel.add(rightPanel, new GridBagConstraints(
                1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
        getContentPane().add(mainPanel);
        
        // Now that we've added the components set the size and location.
        setSize(DEFAULT_WND_WIDTH, DEFAULT_WND_HEIGHT);
		
		// These flags are set after setSize, so the 700x500 size is only a starting point for the
		// adjustments made on open.
		restrictSizeToVisibleAreaOnOpen(true);
		fitContentsOnOpen(true);
		packWhenOpened(true);
        
		// Centering uses the default 700x500 size, not the size the window ends up with once
		// opened.
		ResourceTrackerUtils.centerOnScreen(this, DEFAULT_WND_WIDTH, DEFAULT_WND_HEIGHT);
    }

    /**
     * Loads the TrackedEntryTableModel using data gathered from the ResourceTracker.
     * This creates a worker thread that displays a progress dialog while data is
     * retrieved and the table is loaded.
     * 
     */
	protected void loadTrackedEntryTableData(final List resourceGroups, final boolean allResources)
	{
	
		// Both tables are emptied on the calling thread before the worker starts. This keeps stale
		// rows and links from an earlier load out of view while loading runs.
		_trackedEntryTable.clearTableData();
		_trackedEntryTable.repaint();
		
		_resourceLinkEntryTable.clearTableData();
		_resourceLinkEntryTable.repaint();

		// Create worker thread
		try
		{
			Thread t = new Thread("ResourceTracker-Progress")
			{
				public void run()
				{
					// Create a progress dialog.
					CoreProgressDialog progDlg = new CoreProgressDialog(
															_I18N.getString("CoreProgressDialog_Title_TrackingResources"),
															_I18N.getString("CoreProgressDialog_Msg_LoadingResources"),
															"", 
															2,
															ResourceTrackerWnd.this,
															true);
					
					final Vector tableDataVector;
					
					
					// When allResources is true, resourceGroups is ignored.
					if( allResources )
						// Get data from ResourceTracker.
						tableDataVector = _resourceTracker.getAllResources(progDlg);
					else
						// Get data from ResourceTracker.
						tableDataVector = _resourceTracker.getResources(resourceGroups, progDlg);
					
					// Set the table data on the Swing thread, which paints the table and handles its
					// clicks.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							_trackedEntryTable.setTableData(tableDataVector);
							_trackedEntryTable.repaint();
						}
					});
					
					progDlg.dispose();
				}
			};
			
			// The method returns at once. The worker thread has the table filled later on the Swing
			// thread, and closes the progress dialog itself.
			t.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void setTrackedEntryTableFilter(int entryType)
	{
		// The link table is emptied because its rows belonged to a selection the filter may hide.
		_resourceLinkEntryTable.clearTableData();

		_trackedEntryTable.applyFilter(entryType);
		_trackedEntryTable.repaint();
	}
	
	/**
	 * Sets the view options and re-draws the table.
	 * 
	 * @param columns
	 */
	public void setViewOptions(boolean columns[])
	{
		_trackedEntryTable.showHideColumns(columns);
		_trackedEntryTable.repaint();
	}
	
	/**
	 * Returns a boolean array containing the value of the check boxes that change the tables appearance.
	 * 
	 * @return boolean[]
	 */
	public boolean[] getCheckedColumns()
	{
		return _checkedColumns;	
	}
	
	/**
	 * Returns the spreadsheet headers ot use when exporting the table.
	 * 
	 * @see TrackedEntryTableModel#getColumnNames()
	 * 
	 * @return Vector
	 */
	public Vector getTrackedEntrySpreadsheetHeaders()
	{
		// Headers come from the table itself, so they match what the table currently exposes.
		return _trackedEntryTable.getColumnNames();
	}
	
	/**
	 * Returns the spreadsheet data to use when exporting the table.
	 * 
	 * @return Vector
	 */
	public Vector getTrackedEntrySpreadsheetData()
	{
		// Export uses the table's view data, the same vector the click handlers index.
		return _trackedEntryTable.getViewData();
	}
	
	/**
	 * Returns the selected TrackedEntry or null if none selected.
	 * 
	 * @return TrackedEntry
	 */
	public TrackedEntry getSelectedTrackedEntry()
	{
		Vector tableData = _trackedEntryTable.getViewData();
		int row = _trackedEntryTable.getSelectedRow();
		
		// getSelectedRow returns -1 when no row is selected. Otherwise it is a view index and must
		// be converted before indexing the data.
		if(row == -1)
			return null;
		
		// Get the model row.
		row = _trackedEntryTable.getModelIndex(row);
		
		return (TrackedEntry)tableData.get(row);
	}

	/**
	 * Returns the selected ResourceLinkEntry or null if none selected.
	 * 
	 * @return ResourceLinkEntry
	 */
	public ResourceLinkEntry getSelectedResourceLinkEntry()
	{
		Vector tableData = _resourceLinkEntryTable.getViewData();
		int row = _resourceLinkEntryTable.getSelectedRow();
		
		// Same rule as the tracked table: -1 means no selection, and any other value is a view row
		// that needs converting.
		if(row == -1)
			return null;
		
		// Get the model row.
		row = _resourceLinkEntryTable.getModelIndex(row);
		
		return (ResourceLinkEntry)tableData.get(row);
	}

	/**
	 * Re-draws the tables.
	 */
	public void refreshTables()
	{
		// Redraw the tables.
		_trackedEntryTable.repaint();
		_resourceLinkEntryTable.repaint();
	}
}
