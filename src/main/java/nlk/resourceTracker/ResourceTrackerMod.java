package nlk.resourceTracker;

import core.base.Core;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.MenuSeparatorParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidModuleXcp;
import core.exception.InvalidParameterXcp;
import core.exception.InvalidWndTypeXcp;
import core.exception.NoReplyEvtXcp;
import core.exception.WndCreationXcp;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ProgressReporter;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.net.proxy.URLProxyConn;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import nlk.base.ConceptMap;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.event.cmap.CMapAddResourcesEvt;
import nlk.event.cmap.CMapDroppedObjectEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndRepEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.linkvalidator.ValidateLinksEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.event.resourceManager.SetResourceInfoEvt;
import nlk.event.resourceManager.SetResourceInfoRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.resourceTracker.data.ResourceLinkEntry;
import nlk.resourceTracker.data.TrackedEntry;
import nlk.resourceTracker.data.TransferableTrackedEntry;
import nlk.resourceTracker.gui.ResourceTrackerWnd;
import nlk.resourceTracker.gui.ViewOptionsDlg;
import nlk.resourceTracker.gui.entryTable.EntryTableModel;
import nlk.resourceTracker.gui.entryTable.EntryTableObservable;
import nlk.resourceTracker.gui.entryTable.ResourceLinkEntryTableModel;
import nlk.resourceTracker.gui.entryTable.TrackedEntryTableModel;
import nlk.util.IconMapper;
import nlk.util.OpenResourceThread;
import nlk.util.resourceChoosers.EditLinkDialog;

/**
 * A module that will track resources used in knowledge modles
 *
 */
public class ResourceTrackerMod implements Module, Observer {
	//The name of this class
	public static final String CLASS_NAME = "ResourceTrackerMod";
	
	private final boolean DEBUG = false;

	//string constants
	private static final String AUTHOR_ADDRESS =
			"module.author@mail.example";
	/**
	 * Derived from CLASS_NAME, giving "nlk.resourceTracker.encodings.ResourceTrackerMod". Renaming
	 * CLASS_NAME moves the bundle that is looked up.
	 */
	private static final String BUNDLE_PATH =
			"nlk.resourceTracker.encodings."+CLASS_NAME; //$NON-NLS-1$
	private static final String DESCRIPTION =
			"This module will help the user"+  //$NON-NLS-1$
			"administer the use of resources in a project."; //$NON-NLS-1$

	//menu constants
	private static final String RESOURCE_TRACKER_MENU_SPEC =
			"Tools/Resource Tracker"; //$NON-NLS-1$

	/**
	 * Specs are "Menu/Item" paths. Registration, menu creation and handler dispatch all use these
	 * constants, so a changed string has to change in all three places at once.
	 */
	private static final String FILE_MENU_CLOSE_SPEC = "File/Close"; //$NON-NLS-1$
	private static final String FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC = "File/Export To SpreadSheet"; //$NON-NLS-1$

	private static final String FILE_MENU_OPEN_RESOURCE_SPEC = "File/Open Resource"; //$NON-NLS-1$
	private static final String FILE_MENU_OPEN_RESOURCE_LINK_SPEC = "File/Open Resource Link"; //$NON-NLS-1$
	private static final String FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC = "File/Edit Resource Properties"; //$NON-NLS-1$

	private static final String FILE_MENU_SHOW_RESOURCE_FILE_SPEC = "File/Show Resource File"; //$NON-NLS-1$
	private static final String FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC = "File/Show Resource Link File"; //$NON-NLS-1$
	private static final String VIEW_MENU_SPEC = "View"; //$NON-NLS-1$
	private static final String VIEW_MENU_SHOW_ALL_RESOURCES_SPEC = "View/Show All Resources"; //$NON-NLS-1$
	private static final String VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC = "View/Show Unused Resources"; //$NON-NLS-1$
	private static final String VIEW_MENU_SHOW_DUP_RESOURCES_SPEC = "View/Show Duplicate Resources"; //$NON-NLS-1$
	private static final String VIEW_MENU_VIEW_OPTIONS_SPEC = "View/View Options..."; //$NON-NLS-1$
	private static final String TOOLS_MENU_SPEC = "Tools"; //$NON-NLS-1$
	private static final String TOOLS_MENU_VALIDATE_LINKS_SPEC = "Tools/Validate Links..."; //$NON-NLS-1$
	private static final String TOOLS_MENU_VALIDATE_URL_SPEC = "Tools/Validate URL"; //$NON-NLS-1$

	//Reference to CORE
	private Core _core;

	// file choosers last directory
	private File _lastSaveDirectory;

	//the localized resource bundle
	private static I18N _I18N;

	//The knowledge model reosurce info currently being looked at
	private ResourceInfo _kmResourceInfo;

	//The resourceTracker menu item to be added to FolderBrowserWnd Popups and Menus
	private String _resourceTrackerMenuItem;

	/**
	 * Constructor
	 */
	public ResourceTrackerMod() {
		//load the resource bundle if it has not already been loaded
		if (_I18N == null) {
			// The bundle is static, so the first instance loads it and every later instance reuses
			// it.
			_I18N = new I18N(BUNDLE_PATH);
		}
		// The localized label serves both as the popup item's text and as its identifier in
		// addPopupMenuItem and registerForPopupMenuItemEvt. It is read here because both of those
		// calls use it later.
		_resourceTrackerMenuItem = _I18N.getString("MenuItem_ResourceTracker"); //$NON-NLS-1$
		// This is a static flag on ResourceTrackerUtils, and every construction of this module
		// resets it to false.
		ResourceTrackerUtils.DEBUG = false;
	}

	/**
	 * Add any DataStructure instance that needs to be added to CORE
	 *
	 * @throws java.lang.Exception
	 */
	public void addDSInstances() throws Exception {
		//no data structure instances are needed
	}

	/**
	 * Add all event handlers requested from core
	 *
	 * @throws java.lang.Exception
	 */
	public void addEvtHandlers() throws Exception {
		// Shared priority for this module's handlers. The CMapDroppedObjectEvt registration uses 9
		// instead.
		final int PRIORITY = 17;
		//register for module events

		//register for the ViewNodeDeselectedEvt from the FolderBrowserWnd
		_core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(), this, "handleViewNodeDeselectedEvt", PRIORITY); //$NON-NLS-1$

		//register for the ViewNodeSelectedEvt from the FolderBrowserWnd
		_core.registerForModuleEvt(this, new ViewNodeSelectedEvt(), this, "handleViewNodeSelectedEvt", PRIORITY); //$NON-NLS-1$

		//register for the CMapDroppedObjectEvt from ConceptMapWnd
		_core.registerForModuleEvt(this, new CMapDroppedObjectEvt(), this, "handleCMapDroppedObjectEvt", 9); //$NON-NLS-1$

		//register for popup events

		//tell CORE that this module needs to be noticed when popups are about to appear
		_core.registerForPopupEvt(this, "FolderBrowserWndPopup", new PopupOpeningEvt(), this, "handlePopupOpenEvts", PRIORITY); //$NON-NLS-1$ //$NON-NLS-2$

		//register for the ResourceTrackerMenuItem popup
		_core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup", _resourceTrackerMenuItem, new MenuItemChosenEvt(), this, "handleMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$ //$NON-NLS-2$

		//register for menu item events for the FolderBrowserWnd
		_core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", RESOURCE_TRACKER_MENU_SPEC, new MenuItemChosenEvt(), this, "handleMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$ //$NON-NLS-2$

		//register for the Close File menu item
		_core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_CLOSE_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$

		//register for the Export To SpreadSheet menu item
		_core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$

		//register for the Open Resource menu item
		_core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_OPEN_RESOURCE_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$

		//register for the Open Resource Link menu item
		_core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_OPEN_RESOURCE_LINK_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$

		// Dispatch compares evt.menuSpec with equals. Every spec registered here must be the same
		// constant used in addMenus and tested in handleFileMenuItemChosenEvt.
		_core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$

		_core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_SHOW_RESOURCE_FILE_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$

		_core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC, new MenuItemChosenEvt(), this, "handleFileMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$

		// The View items are routed to handleViewMenuItemChosenEvt, which tells them apart by
		// spec.
		_core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_ALL_RESOURCES_SPEC, new MenuItemChosenEvt(), this, "handleViewMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$

		_core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC, new MenuItemChosenEvt(), this, "handleViewMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$

		_core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_DUP_RESOURCES_SPEC, new MenuItemChosenEvt(), this, "handleViewMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$

		_core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_VIEW_OPTIONS_SPEC, new MenuItemChosenEvt(), this, "handleViewMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$

		// The Tools items are routed to handleToolsMenuItemChosenEvt.
		_core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), TOOLS_MENU_VALIDATE_LINKS_SPEC, new MenuItemChosenEvt(), this, "handleToolsMenuItemChosenEvt", PRIORITY); //$NON-NLS-1$

		_core.registerForWndMenuItemEvt(this, ResourceTrackerWnd.getStaticWndType(), TOOLS_MENU_VALIDATE_URL_SPEC, new MenuItemChosenEvt(), this, "handleToolsMenuItemChosenEvt", PRIORITY); 
	}

	/**
	 * Create all menu items needed
	 *
	 * @throws java.lang.Exception
	 */
	public void addMenus() throws Exception {
		final int RESOURCE_TRACKER_MENU_POSITION = 5000;
		//add module's menu items
		//add the ResourceTracker item to the Tools menu on FolderBrowserWnd
		MenuItemParams mip = new MenuItemParams(_resourceTrackerMenuItem, RESOURCE_TRACKER_MENU_POSITION);
		_core.addWndMenuItem(this, "FolderBrowserWnd", RESOURCE_TRACKER_MENU_SPEC, mip); //$NON-NLS-1$

		//disable the ResourceTracker item until a knwoledge model is selected
		_core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", RESOURCE_TRACKER_MENU_SPEC, false); //$NON-NLS-1$

		//add the ResourceTrackerMenuItem to the FolderBrowserWndPopup
		final int RESOURCE_TRACKER_POPUP_MENU_POSITION = 13500;
		mip = new MenuItemParams(_resourceTrackerMenuItem, RESOURCE_TRACKER_POPUP_MENU_POSITION);
		_core.addPopupMenuItem(this, "FolderBrowserWndPopup", _resourceTrackerMenuItem, mip); //$NON-NLS-1$

		//disable the ResourceTracker popup item until a knowledge model is selected
		_core.registerForPopupMenuItemEnableVoting(this, "FolderBrowserWndPopup", _resourceTrackerMenuItem, false); //$NON-NLS-1$

		final int FILE_MENU_CLOSE_POSITION = 100;
		//add the File:Close Menu Item
		mip = new MenuItemParams(_I18N.getString("FileMenuItem_Close"), FILE_MENU_CLOSE_POSITION); //$NON-NLS-1$
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_CLOSE_SPEC, mip);

		final int FILE_MENU_SEPARATOR = 500;
		MenuSeparatorParams msp = new MenuSeparatorParams(FILE_MENU_SEPARATOR);
		// Each separator in the File menu has its own spec ("File/-", "File/--", "File/---"), one
		// per separator.
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), "File/-", msp); //$NON-NLS-1$

		final int FILE_MENU_EXPORT_TO_SPREADSHEET_POSITION = 600;
		//Export To SpreadSheet
		mip = new MenuItemParams(_I18N.getString("FileMenuItem_ExportAsSpreadsheet"), FILE_MENU_EXPORT_TO_SPREADSHEET_POSITION); //$NON-NLS-1$
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC, mip);

		//disable Export To SpreadSheet until some data is provided
		_core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(),  FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC, false);

		final int FILE_MENU_SEPARATOR2 = 1000;
		msp = new MenuSeparatorParams(FILE_MENU_SEPARATOR2);
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), "File/--", msp); //$NON-NLS-1$

		final int OPEN_RESOURCE_POSITION = 1100;
		//add the File:Open Resource Menu Item
		mip = new MenuItemParams(_I18N.getString("FileMenuItem_OpenResource"), OPEN_RESOURCE_POSITION); //$NON-NLS-1$
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_OPEN_RESOURCE_SPEC, mip);

		//disable Open Resource until a resource is selected.
		_core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(),  FILE_MENU_OPEN_RESOURCE_SPEC, false);

		final int EDIT_RESOURCE_PROPERTIES_POSITION = 1200;
		//File:Edit Resource Properties
		mip = new MenuItemParams(_I18N.getString("FileMenuItem_EditResourceProperties"), EDIT_RESOURCE_PROPERTIES_POSITION); //$NON-NLS-1$
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC, mip);

		//disable Edit Resource Properties until a resource is selected
		_core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(),  FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC, false);

		final int SHOW_RESOURCE_FILE_POSITION = 1300;
		//File:Show Resource File
		mip = new MenuItemParams(_I18N.getString("FileMenuItem_ShowResourceFile"), SHOW_RESOURCE_FILE_POSITION); //$NON-NLS-1$
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_SHOW_RESOURCE_FILE_SPEC, mip);

		//disable Show Resource File until a resource is selected
		_core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(),  FILE_MENU_SHOW_RESOURCE_FILE_SPEC, false);

		final int FILE_MENU_SEPARATOR3 = 1400; 
		msp = new MenuSeparatorParams(FILE_MENU_SEPARATOR3);
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), "File/---", msp); //$NON-NLS-1$

		final int OPEN_RESOURCE_LINK_POSITION = 1500;
		//File:Open Resource Link
		mip = new MenuItemParams(_I18N.getString("FileMenuItem_OpenResourceLink"), OPEN_RESOURCE_LINK_POSITION); //$NON-NLS-1$
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_OPEN_RESOURCE_LINK_SPEC, mip);

		//disable Open Resource Link until a resource link is selected
		_core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(),  FILE_MENU_OPEN_RESOURCE_LINK_SPEC, false);

		final int SHOW_RESOURCE_LINK_FILE_POSITION = 1600;
		//File:Show Resource Link
		mip = new MenuItemParams(_I18N.getString("FileMenuItem_ShowResourceLinkFile"), SHOW_RESOURCE_LINK_FILE_POSITION); //$NON-NLS-1$
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC, mip);

		//disable Show Resource Link until a resource link is selected
		_core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(),  FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC, false);

		final int VIEW_MENU_POSITION = 1500;

		//add view menu
		MenuParams mp = new MenuParams(_I18N.getString("Menu_View"), VIEW_MENU_POSITION); //$NON-NLS-1$
		_core.addWndMenu(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SPEC, mp);

		final int VIEW_MENU_SHOW_ALL_RESOURCES_POSITION = 100;
		//Show All Resources
		mip = new MenuItemParams(_I18N.getString("ViewMenuItem_ShowAllResources"), VIEW_MENU_SHOW_ALL_RESOURCES_POSITION); //$NON-NLS-1$
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_ALL_RESOURCES_SPEC, mip);

		//disable show all resources until some data is present
		_core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(),  VIEW_MENU_SHOW_ALL_RESOURCES_SPEC, false);

		final int VIEW_MENU_SHOW_UNUSED_RESOURCES_POSITION = 200;
		//Show Unused Resources
		mip = new MenuItemParams(_I18N.getString("ViewMenuItem_ShowUnusedResources"), VIEW_MENU_SHOW_UNUSED_RESOURCES_POSITION); //$NON-NLS-1$
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC, mip);

		//disable show unused resources until some data is present
		_core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(),  VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC, false);

		final int VIEW_MENU_SHOW_DUP_RESOURCES_POSITION = 300;
		//Show Duplicate Resources
		mip = new MenuItemParams(_I18N.getString("ViewMenuItem_ShowDuplicateResources"), VIEW_MENU_SHOW_DUP_RESOURCES_POSITION); //$NON-NLS-1$
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_SHOW_DUP_RESOURCES_SPEC, mip);

		//disable show Duplicate resources until some data is present
		_core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(),  VIEW_MENU_SHOW_DUP_RESOURCES_SPEC, false);

		final int VIEW_MENU_SEPARATOR = 1000;
		msp = new MenuSeparatorParams(VIEW_MENU_SEPARATOR);
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), "View/-", msp); //$NON-NLS-1$

		final int VIEW_MENU_OPTIONS_POSITION = 1500;
		//View Options
		mip = new MenuItemParams(_I18N.getString("ViewMenuItem_ViewOptions"), VIEW_MENU_OPTIONS_POSITION); //$NON-NLS-1$
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), VIEW_MENU_VIEW_OPTIONS_SPEC, mip);

		final int TOOLS_MENU_POSITION = 2000;
		//add Tools Menu
		mp = new MenuParams(_I18N.getString("Menu_Tools"), TOOLS_MENU_POSITION); //$NON-NLS-1$
		_core.addWndMenu(this, ResourceTrackerWnd.getStaticWndType(), TOOLS_MENU_SPEC, mp);

		// Validate Links is added only when the link validator module is present. Its handler is
		// registered in addEvtHandlers either way.
		if (ResourceTrackerUtils.isLinkValidatorModuleAvailable(_core)) {
			//valid Links
			final int TOOLS_MENU_VALIDATE_LINKS_POSITION = 100;
			mip = new MenuItemParams(_I18N.getString("ToolsMenuItem_ValidateLinks"), TOOLS_MENU_VALIDATE_LINKS_POSITION); //$NON-NLS-1$
			_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), TOOLS_MENU_VALIDATE_LINKS_SPEC, mip);

			//disable validate links until some resources are provided that can have links
			_core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(),  TOOLS_MENU_VALIDATE_LINKS_SPEC, false);
		}

		final int TOOLS_MENU_VALIDATE_URL_POSITION = 200;
		//Validate URL
		mip = new MenuItemParams(_I18N.getString("ToolsMenuItem_ValidateURL"), TOOLS_MENU_VALIDATE_URL_POSITION); //$NON-NLS-1$
		_core.addWndMenuItem(this, ResourceTrackerWnd.getStaticWndType(), TOOLS_MENU_VALIDATE_URL_SPEC, mip);

		//disable Validate url until some data is provided that has a URL
		_core.registerForWndMenuItemEnableVoting(this, ResourceTrackerWnd.getStaticWndType(),  TOOLS_MENU_VALIDATE_URL_SPEC, false);
	}

	/**
	 * Clean up after OK to terminate has been called
	 */
	public void finalCleanup() {
		//nothing to do
	}

	/**
	 * Get the email address of the author of this module
	 *
	 * @return The email address of the author of this module
	 */
	public String getAuthorAddress() {
		return AUTHOR_ADDRESS;
	}

	/**
	 * Get a description of this module
	 *
	 * @return A description of this module
	 */
	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * Get information needed from CORE.  This method is called after all other modules have been initialized, and right before initCompleted.
	 *
	 * @throws java.lang.Exception
	 */
	public void getFromCore() throws Exception{
		//nothing to get
	}

	/**
	 * Get the name of this module
	 *
	 * @return The name of this module
	 */
	public String getName() {
		return CLASS_NAME;
	}

	/**
	 * Get the version of this module
	 *
	 * @return The version of this module
	 */
	public String getVersion() {
		//extract the version number from the revision keyword
		String versionTag = "$Revision: 1.40 $"; //$NON-NLS-1$
		// Assumes the expanded keyword form "$Revision: N $". The 11 skipped characters are
		// "$Revision: " and the last 2 are " $". For "$Revision: 1.40 $" (length 17) this is
		// substring(11, 15), which gives "1.40". A tag shorter than 13 characters makes the end
		// index fall before the start, and substring throws StringIndexOutOfBoundsException.
		return versionTag.substring(11, versionTag.length() - 2);
	}

	/**
	 * Perform any final initializations in this method after all other init methods have been called.
	 */
	public void initCompleted() {
		//nothing to perform
	}

	/**
	 * Initialize the module
	 *
	 * @param core A handle to the core
	 * @throws java.lang.Exception
	 */
	public void initialize(Core core) throws Exception {
		// The add* and handler methods all use _core, so this must run before any of them.
		_core = core;
	}

	/**
	 *
	 * @return true if the module can terminate
	 */
	public boolean okToTerminate() {
		// This module never vetoes shutdown.
		return true;
	}

	/**
	 * Perform any cleanup work that must be handled before other modules are cleaned up.
	 *
	 * @throws java.lang.Exception
	 */
	public void preliminaryCleanup() throws Exception{
		//nothing to cleanup
	}

	/**
	 * Register any data structure types that need to be registered
	 *
	 * @throws java.lang.Exception
	 */
	public void registerDSTypes() throws Exception {
		//no data structures need to be registered with CORE
	}

	/**
	 * Register any popups types that need to be registered
	 *
	 * @throws java.lang.Exception
	 */
	public void registerPopupTypes() throws Exception {
		//no popups need to be registered that are not defined in
		//The core
	}

	// -------------------------------EVENT HANDLERS---------------------------

	/**
	 * A handler for a PopupOpeningEvt
	 *
	 * @param evt The PopupOpeningEvt that needs to be handled
	 */
	public void handlePopupOpenEvts(PopupOpeningEvt evt) {
		boolean enableVote;
		// This literal must stay equal to RESOURCE_TRACKER_MENU_SPEC, because the popup copies the
		// vote stored under that window-menu spec.
		final String menuSpec = "Tools/Resource Tracker";

		CorePopup popup = evt._corePopup;

		CoreWnd componentsWindow = evt._corePopup.getComponentsWindow();

		// The popup item keeps no enable state of its own. It mirrors the FolderBrowserWnd menu
		// vote, which only the ViewNodeSelected and ViewNodeDeselected handlers set.
		if (popup.getContainerType().equals("FolderBrowserWndPopup")) { //$NON-NLS-1$
			//Disable the ResourceTrackerMenuItem if the menu item is disabled
			//in the FolderBrowserWnd
			try {
				// If reading or setting the vote fails, the stack trace is printed and the popup
				// item keeps whatever vote it had before.
				enableVote = componentsWindow.getMenuItemEnableVote(this, menuSpec);
				popup.setMenuItemEnableVote(this, _resourceTrackerMenuItem, enableVote);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A handler for the ViewNodeDeselectedEvt
	 *
	 * @param evt The ViewNodeDeselected handler
	 */
	public void handleViewNodeDeselectedEvt(ViewNodeDeselectedEvt evt) throws Exception{
		//clear the kmResource info
		_kmResourceInfo = null;

		//disable the resourceTracker menu item in the FolderBrowserWnd
		evt._folderBrowserWnd.setMenuItemEnableVote(this, RESOURCE_TRACKER_MENU_SPEC, false);
	}

	/**
	 * A handler for a ViewNodeSelectedEvt
	 *
	 * @param evt The ViewNodeSelectedEvt to process
	 */
	public void handleViewNodeSelectedEvt(ViewNodeSelectedEvt evt) throws Exception {
		//determines if the menu items for tracking resources should be enabled
		boolean enableMenuItems = false;

		CoreWnd wnd = evt._folderBrowserWnd;

		//clear out the kmResourceInfo
		_kmResourceInfo = null;

		//if the resource is a knowledge model then keep it so it can be processed
		//until a new one is chosen
		String kmMinorType = "x-nlk-knowledgemodel";
		// Every non-root folder is stored as _kmResourceInfo, but the menu item is enabled only
		// when its minor type equals "x-nlk-knowledgemodel", compared case-insensitively. Files
		// and the root folder leave it null and the item disabled.
		if (evt._isFolder && !evt._isRootFolder) {
			_kmResourceInfo = evt._resourceInfo;
			String minorType =  _kmResourceInfo.getResourceMIMETypeRef().getMinorType();
			enableMenuItems =  minorType.equalsIgnoreCase(kmMinorType);
		}
		wnd.setMenuItemEnableVote(this, RESOURCE_TRACKER_MENU_SPEC, enableMenuItems);
	}

	/**
	 * A handler for menu item chosen
	 *
	 * @param evt The MenuItemChosenEvt
	 */
	public void handleMenuItemChosenEvt(MenuItemChosenEvt evt) {
		//if the menu item was chosen, a knowledge model must have been in evt and
		//this event has a reference to it.
		//see if the resrouce tracker has already been created for this resource

		boolean foundTracker = false; //will be true if the tracker is found

		// Relies on _kmResourceInfo from the most recent folder selection. The menu item is only
		// enabled while a knowledge model is selected, and deselecting clears both.
		try {
			//loop through all opened ResourceTrackerWnds to see if one can be found
			//with the passed in resource info
			Enumeration e = _core.getAllWndInstances(ResourceTrackerWnd.getStaticWndType());
			// The loop stops at the first open window whose tracker has the same resource id. This
			// keeps one tracker window per knowledge model: choosing the item again brings that
			// window to the front instead of creating another.
			while (e.hasMoreElements() && !foundTracker) {
				//get the current tracker
				ResourceTrackerWnd wnd = (ResourceTrackerWnd) e.nextElement();

				//see if the tracker has a resource tracker with the passed in resource info
				if (wnd.getResourceTracker().getKMResourceInfo().getResourceId().equals(_kmResourceInfo.getResourceId())) {
					//the tracker has been created before so make sure it is visible
					wnd.toFront();
					foundTracker = true; //set the flag
				}
			}
		} catch (InvalidWndTypeXcp ex) {
			ex.printStackTrace();
			return; //exit, nothing else can be done if this failed
		}

		//if the tracker is not found then it must be created
		if (!foundTracker) {
			//create the resource tracker
			ResourceTrackerWnd wnd = null;
			try {
				wnd = (ResourceTrackerWnd) _core.createWnd(ResourceTrackerWnd.getStaticWndType(), false);
			} catch (InvalidWndTypeXcp e) {
				e.printStackTrace();
				return;
			} catch (WndCreationXcp e) {
				e.printStackTrace();
				return; //exit, there was a problem
			}

			// The tracker keeps the ResourceInfo selected right now. Later changes of selection in
			// the folder browser do not affect an open window.
			ResourceTracker tracker = new ResourceTracker(this, _kmResourceInfo);

			//set the resource tracker for the wnd
			wnd.setResourceTracker(tracker);

			//register the wnd to handle table model events
			wnd.setModule(this);

			//show the wnd
			wnd.setVisible(true);
		}
	}
	/**
	 * A handlers for menu item chosen for View menu items
	 *
	 * @param evt The MenuItemChosenEvt
	 */
	public void handleViewMenuItemChosenEvt(MenuItemChosenEvt evt) {
		String spec = evt.menuSpec;
		ResourceTrackerWnd wnd = (ResourceTrackerWnd) evt.menuContainer;

		//handle showing the different entries (0 = all, 2 = unused, 1 = duplicates)
		if (spec.equals(VIEW_MENU_SHOW_ALL_RESOURCES_SPEC)) {
			wnd.setTrackedEntryTableFilter(TrackedEntryTableModel.FILTER_SHOW_ALL_RESOURCES);
		} else 	 if (spec.equals(VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC)) {
			wnd.setTrackedEntryTableFilter(TrackedEntryTableModel.FILTER_SHOW_UNUSED_RESOURCES);
		} else if (spec.equals(VIEW_MENU_SHOW_DUP_RESOURCES_SPEC)) {
			wnd.setTrackedEntryTableFilter(TrackedEntryTableModel.FILTER_SHOW_DUPLICATE_RESOURCES);
		} else if (spec.equals(VIEW_MENU_VIEW_OPTIONS_SPEC)) {
			//display the options dialog
			ViewOptionsDlg dlg = new ViewOptionsDlg(wnd, true, wnd.getCheckedColumns());
			dlg.centerOnCoreWnd();
			int retVal = dlg.showDlg();
			// The chosen columns are applied only when showDlg returns OK_SELECTED. Any other result
			// leaves the view options unchanged.
			if (retVal == ViewOptionsDlg.OK_SELECTED) {
				wnd.setViewOptions(dlg.getCheckedColumns());
			}
		}
	}

	/**
	 * A handlers for menu item chosen for Tools menu items
	 *
	 * @param evt The MenuItemChosenEvt
	 */
	public void handleToolsMenuItemChosenEvt(MenuItemChosenEvt evt) throws EvtHandlersFailedXcp, InvalidParameterXcp {
		String spec = evt.menuSpec;
		ResourceTrackerWnd wnd = (ResourceTrackerWnd) evt.menuContainer;

		if (spec.equals(TOOLS_MENU_VALIDATE_LINKS_SPEC)) {
			//get the past resource info out of the selected tracked entry
			TrackedEntry trackedEntry = wnd.getSelectedTrackedEntry();

			//can't do anything if no entry is selected
			if (trackedEntry == null) return;

			//get the reosurce info
			ResourceInfo resourceInfo = trackedEntry.getResourceInfo();

			//can't do anything if the resource selected is not a concept map
			if (!resourceInfo.getResourceMIMETypeRef().getMajorType().equals("x-cmap")) return;

			//post the event to validate the links of the concept map
			ValidateLinksEvt valEvt  = new ValidateLinksEvt(this, resourceInfo);
			_core.postModuleEvt(valEvt);
		} else if (spec.equals(TOOLS_MENU_VALIDATE_URL_SPEC)) {
			//get the past resource info out of the selected tracked entry
			TrackedEntry trackedEntry = wnd.getSelectedTrackedEntry();

			//can't do anything if no entry is selected
			if (trackedEntry == null) return;

			//get the reosurce info
			ResourceInfo resourceInfo = trackedEntry.getResourceInfo();

			//can't do anything if the resource selected is not a URL
			if (!resourceInfo.getResourceMIMETypeRef().getMinorType().equals("x-url")) return;

			// get the URL and validate it
			try {
				// The resource name is used only to fill the messages. The address that gets
				// checked is read from the resource's content through its reader.
				String url = resourceInfo.getResourceName();
				ResourceReader rdr = getResourceReader(resourceInfo, null);
				URL res = rdr.getURLToResource();
				String errorMsg = validateURL(res, url);
				CoreOptionPane.showMessage(wnd, _I18N.getString("Validate_URL_Title"), errorMsg, JOptionPane.WARNING_MESSAGE);
			} catch (NoReplyEvtXcp e) {
				e.printStackTrace();
				CoreOptionPane.showMessage(wnd, _I18N.getString("Validate_URL_Title"), _I18N.getString("Validate_URL_IOErrorMsg", new String[] {resourceInfo.getResourceName()}), JOptionPane.WARNING_MESSAGE);
			} catch (ResioXcp e) {
				e.printStackTrace();
				CoreOptionPane.showMessage(wnd, _I18N.getString("Validate_URL_Title"), _I18N.getString("Validate_URL_IOErrorMsg", new String[] {resourceInfo.getResourceName()}), JOptionPane.WARNING_MESSAGE);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				CoreOptionPane.showMessage(wnd, _I18N.getString("Validate_URL_Title"), _I18N.getString("Validate_URL_IOErrorMsg", new String[] {resourceInfo.getResourceName()}), JOptionPane.WARNING_MESSAGE);
			}
		}

	}

	/**
	 * Handle a CMapDroppedObjectEvt
	 *
	 * @param evt The CMapDroppedObjectEvt
	 */
	public void handleCMapDroppedObjectEvt(CMapDroppedObjectEvt evt) 
	throws UnsupportedFlavorException, IOException, EvtHandlersFailedXcp, InvalidParameterXcp {
		//only the data from the tracked entry table model can be dropped on the cmap

		//do nothing if the graphical entry was not a graphical node or a graphical resource group
		if (!(evt._ge instanceof GraphicalNode) && !(evt._ge instanceof GraphicalResourceGroup)) {
			// Resources can only be attached to a node or a resource group, so drops on any other
			// graphical element are ignored.
			return;
		}

		//throw the tracked entry into the CMapAddResourcesEvt
		Transferable trans = evt._dtde.getTransferable();


		// Only drops that carry the tracked-entry flavor are forwarded. Any other dropped data is
		// ignored and nothing is posted.
		boolean isSupported = trans.isDataFlavorSupported(
				TransferableTrackedEntry._transferableTrackedEntryFlavor);
		if (isSupported)                                                            
		{
			//get the tracked entry vector 
			Vector trackedEntries = (Vector) trans.getTransferData(TransferableTrackedEntry._transferableTrackedEntryFlavor);

			// Post the event
			CMapAddResourcesEvt dropEvt = new CMapAddResourcesEvt(this, trackedEntries, evt._ge, evt._cmc);
			_core.postModuleEvt(dropEvt);
		}
	}

	/**
	 * A handler for the file menus
	 *
	 * @param evt The MenuItemChosenEvt
	 */
	public void handleFileMenuItemChosenEvt(MenuItemChosenEvt evt) throws Exception {
		String spec = evt.menuSpec;
		ResourceTrackerWnd wnd = (ResourceTrackerWnd) evt.menuContainer;

		if (spec.equals(FILE_MENU_CLOSE_SPEC)) {
			//close the window
			_core.destroyWnd(wnd);
		} else if (spec.equals(FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC)) {
			//export to spreadsheet
			exportToSpreadsheet(wnd);
		} else if (spec.equals(FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC)) {
			//get the past resource info out of the selected tracked entry
			TrackedEntry trackedEntry = wnd.getSelectedTrackedEntry();

			//can't do anything if no entry is selected
			if (trackedEntry == null) return;

			//get the reosurce info
			ResourceInfo resourceInfo = trackedEntry.getResourceInfo();

			//ask the EditLinkDialog to edit the resource info
			boolean changed = EditLinkDialog.editResourceProperties(resourceInfo, false, false, null, wnd);

			// The dialog edits resourceInfo directly. That same object is written back and the
			// tables are refreshed only when the dialog reports a change.
			if (changed) {
				//set the resource info
				setResourceInfo(resourceInfo, null);

				//initiate the tracked entry table model to refresh
				wnd.refreshTables();
			}
		} else if (spec.equals(FILE_MENU_OPEN_RESOURCE_SPEC)) {
			//get the path out of the selected tracked entry
			TrackedEntry trackedEntry = wnd.getSelectedTrackedEntry();

			//can't do anything if no entry is selected
			if (trackedEntry == null) return;

			//get the resource from the tracked entry and open it
			openResource(trackedEntry.getResourceInfo());
		} else if (spec.equals(FILE_MENU_OPEN_RESOURCE_LINK_SPEC)) {
			//get the pasted selected resource link entry
			ResourceLinkEntry resourceLinkEntry = wnd.getSelectedResourceLinkEntry();

			//can't do anything if no resource link entry is selected
			if (resourceLinkEntry == null) return;

			ResourceReference resourceRef = resourceLinkEntry.getResourceReference();
			String resourceName = resourceLinkEntry.getResourceName();

			//open the resource. The entry target is represented by a resource reference
			openResource(resourceRef, resourceName);
		} else if (spec.equals(FILE_MENU_SHOW_RESOURCE_FILE_SPEC)) {
			//Show the File Tracked Entry
			//get the selected tracked entry
			TrackedEntry trackedEntry = wnd.getSelectedTrackedEntry();
			if (trackedEntry == null) return; //do nothing if the selected tracked entry is null
			ResourceInfo ri = trackedEntry.getResourceInfo();

			newFolderBrowserWnd(new NewFolderBrowserWndEvt(this, ri.getCachedServerId(), ri.getCachedProjectId(), ri.getCachedProjectId()));
		} else if (spec.equals(FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC)) {
			//Show Resource Link
			//get the selected resource link entry
			ResourceLinkEntry entry = wnd.getSelectedResourceLinkEntry();
			if (entry == null) return; //do nothing if no entry is selected

			ResourceReference ref = entry.getResourceReference();
			newFolderBrowserWnd(new NewFolderBrowserWndEvt(this, ref.getServerId(), ref.getProjectId(), ref.getProjectId()));
		}
	}

	// -------------------------------PRIVATE UTILITY METHODS --------------------

	/**
	 * Properly create a new FolderBrowserWnd
	 */
	private void newFolderBrowserWnd(NewFolderBrowserWndEvt evt) throws Exception {
		// Same post-and-wait exchange as the repository calls. A failure reported in the reply is
		// rethrown to the menu handler.
		EventSynchronizer es = new EventSynchronizer(_core,this);
		es.reset();
		es.addEventToPost(evt);		
		es.addExpectedReplyEvent(new NewFolderBrowserWndRepEvt());
		es.setNrExpectedReplies(1);
		es.setTimeout(-1);
		es.go(0,17);

		//get the reply event
		NewFolderBrowserWndRepEvt repEvent = (NewFolderBrowserWndRepEvt) es.getReplyEvent();

		//if there was an exception then then print out a stack trace and throw the exception
		if (repEvent._xcp != null) {
			repEvent._xcp.printStackTrace();
			throw repEvent._xcp;
		}
	}


	/**
	 * Export the entry table model to spreadsheet format
	 *
	 * @param wnd The wnd that will have a dialog appear for it
	 */
	private void exportToSpreadsheet(ResourceTrackerWnd wnd) throws IOException 
	{
		//Create a file dialog and show it
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(_lastSaveDirectory);
		chooser.setDialogTitle(_I18N.getString("FileMenuItem_ExportAsSpreadsheet")); //$NON-NLS-1$
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// With the accept-all filter turned off, the tab-separated text filter is the only choice
		// offered.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setMultiSelectionEnabled(false);
		chooser.setSelectedFile(new File(wnd.getResourceTracker().getKMResourceInfo().getResourceName()));
		chooser.setCurrentDirectory(_lastSaveDirectory);
		FileFilter FF = new FileFilter()
		{
			// Directories are always accepted so the user can move through folders in the save
			// dialog.
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}

				String ext = null;
				String s = f.getName();
				int i = s.lastIndexOf('.');

				// Requires a dot that is neither first nor last. "report.TXT" gives "txt" and is
				// listed. ".txt" (dot at index 0) and "report." (no characters after the dot) are
				// not listed.
				if (i > 0 &&  i < s.length() - 1) {
					ext = s.substring(i+1).toLowerCase();
				}

				if (ext != null) {
					if (ext.equals("txt")) {
						return true;
					} else {
						return false;
					}
				}
				return false;
			}

			public String getDescription() {
				return "TXT (Tabbed Text) (.txt)";
			}
		};
		chooser.addChoosableFileFilter(FF);


		int retval = chooser.showSaveDialog(wnd.getContentPane());
		if (retval != JFileChooser.APPROVE_OPTION) {
			// print a message to the console
			System.out.println("Export Canceled.");
			return;
		}

		// save the directory the user has chosen
		_lastSaveDirectory = chooser.getSelectedFile().getParentFile();

		if (chooser.getSelectedFile() != null) {           //the selection isn't null
			//see if the file to be saved already exists
			if( chooser.getSelectedFile().exists() ){
				//ask the user if they want to overwrite the file
				final I18N i18n = new I18N("nlk.util.resourceChoosers.encodings.SaveCMapDialog");
				// The overwrite question reuses the message from the SaveCMapDialog bundle, not
				// this module's bundle.
				final String CHECK_OVERWRITE = i18n.getString("OverWriteMsg");

				// check to make sure user wants to write over current file.
				int response = CoreOptionPane.showConfirmDialog(wnd.getContentPane(),
						CHECK_OVERWRITE);
				// Any answer other than YES_OPTION leaves the existing file alone and ends the export
				// without the completion message.
				if (response != JOptionPane.YES_OPTION)
					return;
			} else if( !chooser.getSelectedFile().getAbsolutePath().endsWith(".txt") ){
				// Checks for the name with ".txt" added, since the suffix is appended before
				// writing. For example, "report" is checked as "report.txt".
				final File file = new File(chooser.getSelectedFile().getAbsolutePath() + ".txt");
				if( file.exists() ){
					//ask the user if they want to overwrite the file
					final I18N i18n = new I18N("nlk.util.resourceChoosers.encodings.SaveCMapDialog");
					final String CHECK_OVERWRITE = i18n.getString("OverWriteMsg");

					// check to make sure user wants to write over current file.
					int response = CoreOptionPane.showConfirmDialog(wnd.getContentPane(),
							CHECK_OVERWRITE);
					if (response != JOptionPane.YES_OPTION)
						return;
				}
			}

			//add .txt extension if it is not provided
			String filename = chooser.getSelectedFile().getPath();
			// The suffix test is case-sensitive, so "data.TXT" is written as "data.TXT.txt".
			if( !filename.endsWith(".txt") ){
				filename += ".txt"; 
			}

			//Build header string
			Vector headers = wnd.getTrackedEntrySpreadsheetHeaders();
			Vector data    = wnd.getTrackedEntrySpreadsheetData();

			//open the writer
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(filename)));
			try {
			//write out the header for the file
			Iterator i = headers.subList(1, headers.size()).iterator();
			// Each header is followed by a tab. The row loop below must append its columns in the
			// same order as the headers returned by getTrackedEntrySpreadsheetHeaders.
			while (i.hasNext()) {
				String str = (String) i.next();
				out.write(str + '\t');
			}
			out.newLine();

			//write out the lines for each entry
			i = data.iterator();
			while (i.hasNext()) {
				// One tab-separated line per TrackedEntry in the data vector. Fields are appended
				// in the header order.
				StringBuffer line = new StringBuffer();
				TrackedEntry trackedEntry       = (TrackedEntry) i.next();
				ResourceInfo resourceInfo       = trackedEntry.getResourceInfo();

				MIMEType     mimeType           = resourceInfo.getResourceMIMETypeRef();
				//add the columns to the string the way the headers were added

				//add the resource nameU
				line.append(resourceInfo.getResourceName() + "\t");

				//Links to/from
				line.append(trackedEntry.getInLinkNum() + "\t");
				line.append(trackedEntry.getOutLinkNum() + "\t");

				//Resource Folder Type
				if (mimeType.getMajorType().equals("x-nlk-alias")) {
					line.append(_I18N.getString("Export_Spreadsheet_Shortcut") + "\t");
				} else {
					String res = IconMapper.getAssociatedResourceGroupKey(mimeType.toString());
					String str = IconMapper.getUserFriendlyName(res);
					line.append(str + "\t");
				}

				//Resource Type
				if (mimeType.getMajorType().equals("x-nlk-alias")) {
					line.append(_I18N.getString("Export_Spreadsheet_Shortcut") + "\t");
				} else {
					String str = IconMapper.getUserFriendlyName(mimeType.toString());
					line.append(str + "\t");
				}

				//Creator
				line.append(resourceInfo.getResourceCreator() + "\t");     

				//mime type
				line.append(resourceInfo.getResourceMIMETypeRef() + "\t");

				//Owner
				line.append(resourceInfo.getResourceOwner() + "\t");

				//Resource description
				line.append(resourceInfo.getResourceDescription() + "\t");

				//Resource path
				line.append(trackedEntry.getPath() + "\t");

				//Resource Creation Date
				line.append(DateFormat.getDateInstance().format(resourceInfo.getTimeResourceAddedRef()) + "\t");

				//Resource Modification Date
				line.append(DateFormat.getDateInstance().format(resourceInfo.getTimeResourceModifiedRef()) + "\t");

				//resource size
				line.append(resourceInfo.getResourceSize());
				// The size is the last field and has no tab after it.
				out.write(line.toString());
				out.newLine();
			}
			} finally {
				//close the writer
				out.close();
			}
		}

		//display a message to the user that the export has taken place
		CoreOptionPane.showMessageDialog(wnd.getContentPane(), _I18N.getString("Export_Spreadsheet_Completed"), _I18N.getString("FileMenuItem_ExportAsSpreadsheet"), JOptionPane.INFORMATION_MESSAGE);
	}
	/**
	 * validate a URL
	 * @param url The URL of the resource holding the link to check
	 * @param resourceName The name of the resource, used in the message
	 * @return A localized message describing the result of the check
	 */
	private String validateURL(URL url, String resourceName) {
		String[] res = {resourceName};
		// Starts as the valid message and is replaced only when a 4xx or 5xx status or an
		// exception occurs. The single-element array fills the resource name into each localized
		// message.
		String errorMsg = _I18N.getString("Validate_URL_ValidMsg", res);
		
		// UnknownHostException, NoRouteToHostException, FileNotFoundException and
		// MalformedURLException all extend IOException. Their catches must stay ahead of the
		// IOException catch, or they would not compile as reachable and each case would get the
		// generic I/O message.
		try {
			// The resource content is read, not the resource itself, and its first line is taken
			// as the link to check. An empty resource makes readLine return null, new URL(null)
			// then throws MalformedURLException, and the result is the malformed message.
			InputStream is = url.openStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String extractedURL = in.readLine();  
			in.close();

			URL urlToCheck = new URL(extractedURL); 
			URLConnection conn = URLProxyConn.openConnection(urlToCheck);
			// A link of another scheme (file, ftp) has no status code: it is checked by reading it,
			// and one that cannot be read throws one of the exceptions below.
			if (!(conn instanceof HttpURLConnection)) {
				conn.getInputStream().close();
				return errorMsg;
			}
			HttpURLConnection check = (HttpURLConnection)conn;
			// The status code is turned into text and only its first digit is tested. 404 gives
			// "404", which counts as invalid. 200 and 301 keep the valid message. getResponseCode
			// returns -1 when no valid HTTP response is received, and "-1" matches neither digit,
			// so it also keeps the valid message.
			String httpStatus = String.valueOf(check.getResponseCode());
			check.disconnect();
			
			if (httpStatus.startsWith("4") || httpStatus.startsWith("5"))
				errorMsg = _I18N.getString("Validate_URL_InvalidMsg", res);
		} catch (MalformedURLException e) {
			errorMsg = _I18N.getString("Validate_URL_MalformedMsg", res);
		} catch (UnknownHostException e) {
			errorMsg = _I18N.getString("Validate_URL_UnknownHostMsg", res);
		} catch (NoRouteToHostException e) {
			errorMsg = _I18N.getString("Validate_URL_NoRouteToHostMsg", res);
		} catch (FileNotFoundException e) {
			errorMsg = _I18N.getString("Validate_URL_FileNotFoundMsg", res);
		} catch (IOException e) {
			errorMsg = _I18N.getString("Validate_URL_IOErrorMsg", res);
		}
		return errorMsg;
	}
	// ------------------------------RESIO UTILS---------------------------

	/**
	 * @param sid Server id
	 * @param pid Project id
	 * @param rid Resource id
	 * @param progressReporter The progress reporter for the get resource info evt, null if no progress window desired
	 * @return The ResourceInfo for the ResourceReference specified
	 * @throws InvalidParameterXcp
	 * @throws NoReplyEvtXcp
	 * @throws ResioXcp
	 */
	public ResourceInfo getResourceInfo(ObjectId sid, ObjectId pid, ObjectId rid, ProgressReporter progressReporter)
	throws InvalidParameterXcp, NoReplyEvtXcp, ResioXcp {
		//get the resource info for the resource link entry from the repository
		GetResourceInfoEvt evt = new GetResourceInfoEvt(this, sid, pid, rid, "guest", "guest", progressReporter);
		// getReplyEvent is read straight after go, so this code depends on go returning only once
		// the single expected reply has been collected.
		EventSynchronizer es = new EventSynchronizer(_core,this);
		es.reset();
		es.addEventToPost(evt);		
		es.addExpectedReplyEvent(new GetResourceInfoRepEvt());
		es.setNrExpectedReplies(1);
		es.setTimeout(-1);
		es.go(0,17);

		//get the reply event
		GetResourceInfoRepEvt repEvent = (GetResourceInfoRepEvt) es.getReplyEvent();

		//verify the event is not null
		if (repEvent == null) throw new NullPointerException("GetResourceInfoRepEvt");

		//if there was an exception then then print out a stack trace and throw the exception
		if (repEvent._exception != null) {
			// The exception carried by the reply is rethrown so callers see the repository failure
			// in place of a normal result.
			repEvent._exception.printStackTrace();
			throw repEvent._exception;
		}

		//verify the resource info is not null
		if (repEvent._resourceInfo == null) {
			throw new NullPointerException("resourceInfo");
		}

		return repEvent._resourceInfo;
	}

	/**
	 * @param ri The ResourceInfo for the Resource you wish to set
	 * @param progressReporter The progress reporter for the set resource info evt, null if no progress window desired
	 * @throws ResioXcp
	 * @throws NoReplyEvtXcp
	 * @throws InvalidParameterXcp
	 */
	public void setResourceInfo(ResourceInfo ri, ProgressReporter progressReporter) throws ResioXcp, NoReplyEvtXcp, InvalidParameterXcp {
		// The server and project ids are the cached ones stored in ri, and the resource id is ri's
		// own.
		setResourceInfo(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), ri, progressReporter);
	}
	/**
	 * @param sid Server id
	 * @param pid Project id
	 * @param rid Resource id
	 * @param ri The ResourceInfo you wish to set
	 * @param progressReporter The progress reporter for the set resource info evt, null if no progress window desired
	 * @throws ResioXcp
	 * @throws NoReplyEvtXcp
	 * @throws InvalidParameterXcp
	 */
	public void setResourceInfo(ObjectId sid, ObjectId pid, ObjectId rid, ResourceInfo ri, ProgressReporter progressReporter)	throws InvalidParameterXcp, NoReplyEvtXcp, ResioXcp	{
		//Set the ri for the specified resource
		SetResourceInfoEvt evt = new SetResourceInfoEvt(this, sid, pid, rid, ri, "guest", "guest", progressReporter);
		EventSynchronizer es = new EventSynchronizer(_core,this);
		es.reset();
		es.addEventToPost(evt);		
		es.addExpectedReplyEvent(new SetResourceInfoRepEvt());
		es.setNrExpectedReplies(1);
		es.setTimeout(-1);
		es.go(0,17);

		//get the reply event
		SetResourceInfoRepEvt repEvent = (SetResourceInfoRepEvt) es.getReplyEvent();

		//verify the event is not null
		if (repEvent == null) throw new NullPointerException("SetResourceInfoRepEvt");

		//if there was an exception then then print out a stack trace and throw the exception
		if (repEvent._exception != null) {
			repEvent._exception.printStackTrace();
			throw repEvent._exception;
		}
	}

	/**
	 * @param ri The ResourceInfo for the reosurce you wish to get the resourceReader
	 * @param progressReporter The progress reporter for the get resourceReader evt, <code>null</code> if no progress window desired
	 * @throws InvalidParameterXcp
	 * @throws NoReplyEvtXcp
	 * @throws ResioXcp
	 * @return The resourceReader
	 */
	public ResourceReader getResourceReader(ResourceInfo ri, ProgressReporter progressReporter)
	throws InvalidParameterXcp, NoReplyEvtXcp, ResioXcp 
	{
		// Takes its identifiers from ri the same way setResourceInfo does.
		return getResourceReader(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), progressReporter);
	}

	/**
	 * @param rr The ResourceReference for the reosurce you wish to get the resourceReader
	 * @param progressReporter The progress reporter for the get resourceReader evt, <code>null</code> if no progress window desired
	 * @throws InvalidParameterXcp
	 * @throws NoReplyEvtXcp
	 * @throws ResioXcp
	 * @return The resourceReader
	 */
	public ResourceReader getResourceReader(ResourceReference rr, ProgressReporter progressReporter)
	throws ResioXcp, NoReplyEvtXcp, InvalidParameterXcp 
	{
		return getResourceReader(rr.getServerId(), rr.getProjectId(), rr.getResourceId(), progressReporter);
	}

	/**
	 * @param sid Server id
	 * @param pid Project id
	 * @param rid Resource id
	 * @param progressReporter The progress reporter for the get resourceReader evt, <code>null</code> if no progress window desired
	 * @throws InvalidParameterXcp
	 * @throws NoReplyEvtXcp
	 * @throws ResioXcp
	 * @return The resourceReader for the specified resource identifiers
	 */
	public ResourceReader getResourceReader(ObjectId sid, ObjectId pid, ObjectId rid, ProgressReporter progressReporter) 
	throws InvalidParameterXcp, NoReplyEvtXcp, ResioXcp {
		//get the resource reader for the resource from the repository
		GetResourceReaderEvt evt = 
				new GetResourceReaderEvt(this, sid, pid, rid, "guest", "guest", progressReporter);

		// Same post-and-wait exchange as getResourceInfo, expecting exactly one
		// GetResourceReaderRepEvt.
		EventSynchronizer es = new EventSynchronizer(_core,this);
		es.addEventToPost(evt);		
		es.addExpectedReplyEvent(new GetResourceReaderRepEvt());
		es.setNrExpectedReplies(1);
		es.setTimeout(-1);
		es.go(0,17);

		//get the reply event
		GetResourceReaderRepEvt repEvent = (GetResourceReaderRepEvt) es.getReplyEvent();

		//verify the event is not null
		if (repEvent == null) throw new NullPointerException("GetResourceReaderRepEvt");

		//if there was an exception then throw it
		if (repEvent._exception != null) {
			repEvent._exception.printStackTrace();
			throw repEvent._exception;
		}

		//verify the resource reader is not null
		if (repEvent._resourceReader == null)
			throw new NullPointerException("resourceReader");

		//return the reader
		return repEvent._resourceReader;
	}

	/**
	 * Open the specified resource.
	 * A thread is spawned off so this method can return imediately.
	 * @param ri The resource info of the resource
	 */
	public void openResource(ResourceInfo ri) {
		openResource(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), ri.getResourceName());
	}

	/**
	 * Open the specified resource.
	 * A thread is spawned off so this method can return imediately.
	 * @param rr The resources reference
	 * @param resourceName The name of the resource
	 */
	public void openResource(ResourceReference rr, String resourceName) {
		openResource(rr.getServerId(), rr.getProjectId(), rr.getResourceId(), resourceName );
	}

	/**
	 * Open the specified resource.
	 * A thread is spawned off so this method can return imediately.
	 * @param sid Server id
	 * @param pid Project id
	 * @param rid Resource id
	 * @param resourceName The name of the resource
	 */
	public void openResource(ObjectId sid, ObjectId pid, ObjectId rid, String resourceName ) {
		if (sid == null) throw new NullPointerException("sid");
		if (sid == null) throw new NullPointerException("pid");
		if (sid == null) throw new NullPointerException("rid");
		if (resourceName == null) throw new NullPointerException("resourceName");

		// Opening runs on its own thread so the menu handler returns at once. Exceptions raised
		// while opening stay in that thread and never reach the caller of this method.
		OpenResourceThread thread = new OpenResourceThread(_core, this, sid, pid, rid, resourceName, null);
		thread.start();
	}

	/**
	 * @param ri The resource info of the concept map
	 * @param progressReporter The progress reporter, null if no progress window desired
	 * @return The concept map read from the repository
	 * @throws InvalidParameterXcp
	 * @throws NoReplyEvtXcp
	 * @throws IOException
	 * @throws ResioXcp
	 */
	public ConceptMap getConceptMap(ResourceInfo ri, ProgressReporter progressReporter) throws InvalidParameterXcp, NoReplyEvtXcp, IOException, ResioXcp {
		//get the resource reader
		ResourceReader reader = 
			getResourceReader(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), progressReporter);

		// The resource must hold a concept map. Any other resource type fails this cast with
		// ClassCastException.
		return (ConceptMap) reader.readResource();
	}

	/**
	 * @param rr The resource reference of the concept map
	 * @param progressReporter The progress reporter, null if no progress window desired
	 * @return The concept map read from the repository
	 * @throws InvalidParameterXcp
	 * @throws NoReplyEvtXcp
	 * @throws IOException
	 * @throws ResioXcp
	 */
	public ConceptMap getConceptMap(ResourceReference rr, ProgressReporter progressReporter) throws InvalidParameterXcp, NoReplyEvtXcp, IOException, ResioXcp {
		//get the resource reader
		ResourceReader reader = 
			getResourceReader(rr.getServerId(), rr.getProjectId(), rr.getResourceId(), progressReporter);

		return (ConceptMap) reader.readResource();
	}

	/**
	 * @param sid Server id
	 * @param pid Project id
	 * @param rid Resource id
	 * @param progressReporter The progress reporter, null if no progress window desired
	 * @return The concept map read from the repository
	 * @throws InvalidParameterXcp
	 * @throws NoReplyEvtXcp
	 * @throws IOException
	 * @throws ResioXcp
	 */
	public ConceptMap getConceptMap(ObjectId sid, ObjectId pid, ObjectId rid, ProgressReporter progressReporter) throws InvalidParameterXcp, NoReplyEvtXcp, IOException, ResioXcp {
		//get the resource reader
		ResourceReader reader = 
			getResourceReader(sid, pid, rid, progressReporter);

		return (ConceptMap) reader.readResource();
	}

	/**
	 * Save a resource to the resource repository
	 * @param resource The resource to save
	 * @param progressReporter The progress reporter, null if no progress window desired
	 * @return The resource info of the saved resource
	 * @throws GenericXcp
	 * @throws NoReplyEvtXcp
	 */
	public ResourceInfo saveResource(Resource resource, ProgressReporter progressReporter) throws GenericXcp, NoReplyEvtXcp {
		//create the save resource event
		SaveResourceEvt saveEvt = new SaveResourceEvt(this, 
				resource.getResourceInfoRef().getCachedServerId(),
				resource.getResourceInfoRef().getCachedProjectId(),
				resource.getResourceInfoRef(),
				"guest", "guest", 
				resource, progressReporter,
				true);

		// Server and project ids come from the resource's own info, so the resource is saved back
		// to the location it records.
		EventSynchronizer es = new EventSynchronizer(_core,this);
		es.addEventToPost(saveEvt);		
		es.addExpectedReplyEvent(new SaveResourceRepEvt());
		es.setNrExpectedReplies(1);
		es.setTimeout(-1);
		es.go(0,17);

		//get the reply event
		SaveResourceRepEvt saveResourceRepEvt = (SaveResourceRepEvt) es.getReplyEvent();

		//verify the event is not null
		if (saveResourceRepEvt == null) throw new NullPointerException("SaveResourceRepEvt");

		//throw the exception if there is one
		if (saveResourceRepEvt._exception != null) {
			saveResourceRepEvt._exception.printStackTrace();
			throw saveResourceRepEvt._exception;
		}

		//verify the resource info is not null
		if (saveResourceRepEvt._resourceInfo == null) throw new NullPointerException("resourceInfo");

		//return the resource's info
		return saveResourceRepEvt._resourceInfo;
	}

	/**
	 * A method to catch table model events.
	 *
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable obs, Object arg) {
		// Only notifications from an EntryTableObservable are handled, and arg must be a String
		// naming the table change. Any other Observable is ignored.
		if (obs instanceof EntryTableObservable) {
			EntryTableObservable tableObservable = (EntryTableObservable) obs;
			//get a handle to the tracker wnd
			ResourceTrackerWnd wnd = (ResourceTrackerWnd) tableObservable.getTableParent();

			//get the actual table model
			EntryTableModel tableModel = 
				tableObservable.getEntryTable().getEntryTableModel();

			//get the event that occured
			String tableModelEvt = (String) arg;

			//do different things based on the table model and the changes that are going on
			try {
				// TrackedEntry menu rules. "Row Selected" enables the items that act on one entry.
				// "Data Added" enables the items that act on the whole table. "Data Removed"
				// disables both groups. The two Validate items depend on the selected entry's
				// type, so only row selection turns them on.
				if (tableModel instanceof TrackedEntryTableModel) {
					//handle updates for the tracked entry model
					if (tableModelEvt.equals("Row Selected")) {
						// Validate Links is enabled only for major type "x-cmap", and Validate URL
						// only for minor type "x-url". These are the same tests
						// handleToolsMenuItemChosenEvt repeats before acting.
						wnd.setMenuItemEnableVote(this, FILE_MENU_OPEN_RESOURCE_SPEC, true);
						wnd.setMenuItemEnableVote(this, FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC, true);
						wnd.setMenuItemEnableVote(this, FILE_MENU_SHOW_RESOURCE_FILE_SPEC, true);

						//check to see if this is a cmap resource and enable the validate links menu accordingly
						if (ResourceTrackerUtils.isLinkValidatorModuleAvailable(_core))
						if (wnd.getSelectedTrackedEntry().getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-cmap")) 
							wnd.setMenuItemEnableVote(this, TOOLS_MENU_VALIDATE_LINKS_SPEC, true);
						else
							wnd.setMenuItemEnableVote(this, TOOLS_MENU_VALIDATE_LINKS_SPEC, false);

						//check to see if this is a url resource and enable the validate url menu accordingly
						if (wnd.getSelectedTrackedEntry().getResourceInfo().getResourceMIMETypeRef().getMinorType().equals("x-url")) 
							wnd.setMenuItemEnableVote(this, TOOLS_MENU_VALIDATE_URL_SPEC, true);
						else
							wnd.setMenuItemEnableVote(this, TOOLS_MENU_VALIDATE_URL_SPEC, false);
					} else if (tableModelEvt.equals("Data Added")) {
						wnd.setMenuItemEnableVote(this, FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC, true);
						wnd.setMenuItemEnableVote(this, VIEW_MENU_SHOW_ALL_RESOURCES_SPEC, true);
						wnd.setMenuItemEnableVote(this, VIEW_MENU_SHOW_DUP_RESOURCES_SPEC, true);
						wnd.setMenuItemEnableVote(this, VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC, true);
					} else if (tableModelEvt.equals("Data Removed")) {
						wnd.setMenuItemEnableVote(this, FILE_MENU_EXPORT_TO_SPREADSHEET_SPEC, false);
						wnd.setMenuItemEnableVote(this, FILE_MENU_OPEN_RESOURCE_SPEC, false);
						wnd.setMenuItemEnableVote(this, FILE_MENU_EDIT_RESOURCE_PROPERTIES_SPEC, false);
						wnd.setMenuItemEnableVote(this, FILE_MENU_SHOW_RESOURCE_FILE_SPEC, false);
						wnd.setMenuItemEnableVote(this, VIEW_MENU_SHOW_ALL_RESOURCES_SPEC, false);
						wnd.setMenuItemEnableVote(this, VIEW_MENU_SHOW_DUP_RESOURCES_SPEC, false);
						wnd.setMenuItemEnableVote(this, VIEW_MENU_SHOW_UNUSED_RESOURCES_SPEC, false);
						if (ResourceTrackerUtils.isLinkValidatorModuleAvailable(_core))
						wnd.setMenuItemEnableVote(this, TOOLS_MENU_VALIDATE_LINKS_SPEC, false);
						wnd.setMenuItemEnableVote(this, TOOLS_MENU_VALIDATE_URL_SPEC, false);
					}
				} else if (tableModel instanceof ResourceLinkEntryTableModel) {
					// For the link table only the two link items are tied to its state. Adding
					// data enables nothing here until a row is selected.
					if (tableModelEvt.equals("Row Selected")) {
						//enable the open menu item
						wnd.setMenuItemEnableVote(this, FILE_MENU_OPEN_RESOURCE_LINK_SPEC, true);

						//enable the show file menu item
						wnd.setMenuItemEnableVote(this, FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC, true);
					} else if (tableModelEvt.equals("Data Removed")) {
						//diable the open resource menu item
						wnd.setMenuItemEnableVote(this, FILE_MENU_OPEN_RESOURCE_LINK_SPEC, false);

						//disable the show resource link file menu
						wnd.setMenuItemEnableVote(this, FILE_MENU_SHOW_RESOURCE_LINK_FILE_SPEC, false);
					}
				}
			} catch (InvalidModuleXcp e) {
				e.printStackTrace();
			} catch (InvalidMenuItemXcp e) {
				e.printStackTrace();
			}
		}
	}
}
