/*
 * Adds search entries to the folder browser window, the concept map window and their popups, and
 * opens a search window preset from what the user picked. addMenus creates the menu entries and
 * addEvtHandlers binds each entry path, by method name, to one of the handlers below. Each handler
 * gets a SearchWnd from the core, fills its query field, sets the places, cmap and web checkboxes,
 * calls startApp and may then start the search. For map selections, processQueryString builds the
 * quoted query and also stores an XML map encoding and a web query in shared fields, which the
 * handlers and createSearchWnd read right after it. Reset Index rebuilds the index through
 * IndexProgress, which follows CMIndex progress.
 */
package nlk.indexer;

import core.base.BaseEvt;
import core.base.Core;
import core.base.CorePopup;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.MenuSeparatorParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.TreePath;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderNode;
import nlk.folderBrowser.PlaceNode;
import nlk.folderBrowser.ResourceNode;
import nlk.folderBrowser.ViewNode;
import nlk.resio.PrivServer;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.FolderFetcher;
import nlk.wsServer.util.EnhancedMapEncoder;
import nlk.wsServer.util.WSServerUtil;
import nlk.wsServer.util.XmlMapEncoder;

/**
 * <p>Title: Search Module</p>
 * <p>Description: This module serves as the entry point for searching from other cmaptools components.</p>
 */

public class SearchMod implements Module {

  /**
   * Stores the core in both the instance field and the static field, so getCore and getModule
   * return null until this runs. It also creates _i18n, which addMenus and the handlers use
   * without checking for null.
   */
  public void initialize(Core core) throws Exception {
    _core = core;
    _staticCore = core;
    _staticMod = this;
    initI18N();
  }

  //------------------------------------------------------------------------
  public static Core getCore() {
    // Returns the core recorded by the most recent initialize call, or null before any call.
    return _staticCore;
  }
  public static Module getModule() {
    return _staticMod;
  }
  //------------------------------------------------------------------------


  //--------------------- Documentation Methods ---------------------------

  public void initI18N() {
    // Lazy creation; calling this again keeps the existing instance.
    if (_i18n == null)
        _i18n = new I18N(this);
  }

  public I18N getI18N() {
    if (_i18n == null)
        _i18n = new I18N(this);
    return _i18n;
  }

  public String getName(){
    if (_i18n == null){
      initI18N();
    }
    // Looks up the localized string under the key "Module_Name", creating the I18N object first if
    // initialize has not run yet.
    return _i18n.getString("Module_Name");

  }

  public String getVersion(){
    // Fixed text, not localized, unlike the name and the description.
    return "Search Interface Module - Version 0.1.0";
  }

  public String getDescription(){
    if (_i18n == null){
      initI18N();
    }
    return _i18n.getString("Module_Description");
  }


  //--------------------- Initialization Methods --------------------------


  public void registerDSTypes() throws Exception {
  }


  public void registerPopupTypes() throws Exception {
  }

  /**
   * Uses _i18n without a null check, so initialize must run first. Every path string given here is
   * matched exactly by a registration in addEvtHandlers, so a path renamed in one method must be
   * renamed in the other. The folder browser item is spelled "Cmaps, Resources and Web
   * Information..." with no comma before "and", while the map window and popup items include that
   * comma. Each registration copies its own spelling.
   */
  public void addMenus() throws Exception {

    // The Tools Menu
    MenuParams searchMenuParams = new MenuParams (
	_i18n.getString ("Tools"), 5000, KeyEvent.VK_T);
    // Tools menu of the folder browser window, the parent of the "Tools/Search" submenu that
    // follows.
    _core.addWndMenu (this, "FolderBrowserWnd", "Tools", searchMenuParams);
  
    // The search Menu
    MenuParams searchParams = new MenuParams (
	_i18n.getString("Search"),            
        3000, KeyEvent.VK_S);
    // The slash in the path nests this Search submenu under the Tools menu added just above.
    _core.addWndMenu (this, "FolderBrowserWnd", "Tools/Search", searchParams);


    // The various options on the search menu
    MenuItemParams searchMenuItemParams = new MenuItemParams(
        _i18n.getString("Default"),100, KeyEvent.VK_C );
    _core.addWndMenuItem (this, "FolderBrowserWnd",
                          "Tools/Search/Cmaps, Resources and Web Information...",
                          searchMenuItemParams);

    searchMenuItemParams = new MenuItemParams(
	_i18n.getString("Resources"),500, KeyEvent.VK_R);
    _core.addWndMenuItem (this, "FolderBrowserWnd",
                          "Tools/Search/Cmaps and Resources...",
                          searchMenuItemParams);

    searchMenuItemParams = new MenuItemParams(
	_i18n.getString("WebInformation"),1000, KeyEvent.VK_W);
    _core.addWndMenuItem (this, "FolderBrowserWnd",
                          "Tools/Search/Web Information...",
                          searchMenuItemParams);
    // The only item in this window's Search menu that has no keyboard mnemonic.
    _core.addWndMenuItem(this, "FolderBrowserWnd", "Tools/Search/Reset Index...", new MenuItemParams(_i18n.getString("ResetIndex"), 2000));


    // Famous Popup menu
    MenuParams searchPopupMenuParams = new MenuParams (_i18n.getString("Search"),  13000);

    // Search submenu of the folder browser's right-click popup. Its items are bound to handlers in
    // addEvtHandlers.
    _core.addPopupMenu(this,
                       "FolderBrowserWndPopup",
                       "Search",
                       searchPopupMenuParams);

    MenuItemParams resourcesInPopupMI = 
	new MenuItemParams(_i18n.getString("ResourcesIn"),500);

    _core.addPopupMenuItem(this,
			   "FolderBrowserWndPopup",
			   "Search/Cmaps and Resources in...",
			   resourcesInPopupMI);
    _core.addPopupMenuItem(this, "FolderBrowserWndPopup", "Search/Cmaps, Resources, and Web Information...", new MenuItemParams(_i18n.getString("Default"), 100));
    _core.addPopupMenuItem(this, "FolderBrowserWndPopup", "Search/Web Information Containing the Selection...", new MenuItemParams(_i18n.getString("WebContaining"), 1500));

    // Lets this module take part in enabling this item. The vote is cast in handlePopupOpenEvts
    // each time the popup opens.
    _core.registerForPopupMenuItemEnableVoting(
	this, 
	"FolderBrowserWndPopup",
	"Search/Cmaps and Resources in...", false);

    //insert separator
    MenuSeparatorParams sepParams = new MenuSeparatorParams(4500);
    // Separator in the map window. Its path comes from the localized key "Tools_Sep" instead of a
    // literal path.
    _core.addWndMenuItem(this,
	"CMapWnd",
        _i18n.getString ("Tools_Sep"),
	sepParams);

    MenuParams cmapSearchMenuParams =
    new MenuParams(_i18n.getString("Search"), 5000, KeyEvent.VK_S);
    _core.addWndMenu(this,
	"CMapWnd",
        "Tools/Search",
	cmapSearchMenuParams);

    // The various options on the search menu
    MenuItemParams cmapSearchMenuItemParams =
      new MenuItemParams(_i18n.getString("Default"),100, KeyEvent.VK_C);
    _core.addWndMenuItem(this,
	"CMapWnd",
	"Tools/Search/Cmaps, Resources, and Web Information...",
	cmapSearchMenuItemParams);


    cmapSearchMenuItemParams =
	new MenuItemParams(_i18n.getString("Resources"),500, KeyEvent.VK_R);
    _core.addWndMenuItem(this,
	"CMapWnd",
        "Tools/Search/Cmaps and Resources...",
	cmapSearchMenuItemParams);
    cmapSearchMenuItemParams =
	new MenuItemParams(_i18n.getString("WebInformation"),1000, KeyEvent.VK_W);
    _core.addWndMenuItem(this,
	"CMapWnd",
        "Tools/Search/Web Information...",
	cmapSearchMenuItemParams);


 // Famous CMapWndConcept Popup menu
    MenuParams conceptSearchPopupMenuParams 
	= new MenuParams(_i18n.getString("Search"),  8500);
    // Search submenu for the popup shown on a single concept. It offers all four search kinds, two
    // of them web searches.
    _core.addPopupMenu(this,
	"CMapWndConceptPopup",
	"Search",
        conceptSearchPopupMenuParams);

    // The various options on the menu
    MenuItemParams conceptSearchMenuItemParams =  
	new MenuItemParams(_i18n.getString("Default"),100, KeyEvent.VK_C);
    _core.addPopupMenuItem(this,
	"CMapWndConceptPopup",
	"Search/Cmaps, Resources, and Web Information...",
	conceptSearchMenuItemParams);

    conceptSearchMenuItemParams =  
	new MenuItemParams(_i18n.getString("ResourcesContaining"),500, KeyEvent.VK_M);
    _core.addPopupMenuItem(this,
	"CMapWndConceptPopup",
	"Search/Cmaps and Resources Containing the Selection...", 
	conceptSearchMenuItemParams);

    conceptSearchMenuItemParams =
	new MenuItemParams(_i18n.getString("WebRelated"),1000, KeyEvent.VK_W);

    _core.addPopupMenuItem(this,
	"CMapWndConceptPopup",
        "Search/Web Information Related to the Selection and the Cmap...", 
	conceptSearchMenuItemParams);


    conceptSearchMenuItemParams =
	new MenuItemParams(_i18n.getString("WebContaining"),1500, KeyEvent.VK_B);
    _core.addPopupMenuItem(this, 
	"CMapWndConceptPopup",
        "Search/Web Information Containing the Selection...",
	conceptSearchMenuItemParams);

 
  // Famous CMapWndLinkingPhrase Popup menu
    MenuParams prepSearchPopupMenuParams 
	= new MenuParams(_i18n.getString("Search"),  8500);
    // The linking phrase popup gets only the default and "containing the selection" items, with no
    // web searches.
    _core.addPopupMenu(this,
	"CMapWndLinkingPhrasePopup",
	"Search",
        prepSearchPopupMenuParams);

    // The various options on the menu
    MenuItemParams prepSearchMenuItemParams =  
	new MenuItemParams(_i18n.getString("Default"),100, KeyEvent.VK_C);
    _core.addPopupMenuItem(this,
	"CMapWndLinkingPhrasePopup",
	"Search/Cmaps, Resources, and Web Information...",
	prepSearchMenuItemParams);

    prepSearchMenuItemParams =  
	new MenuItemParams(_i18n.getString("ResourcesContaining"),500, KeyEvent.VK_M);
    _core.addPopupMenuItem(this,
	"CMapWndLinkingPhrasePopup",
	"Search/Cmaps and Resources Containing the Selection...", 
	prepSearchMenuItemParams);


  // Famous CMapWndMultipleEntities Popup menu
    MenuSeparatorParams multiEntitySepParams = new MenuSeparatorParams(8000);
    // "----" is passed as the path of the separator item in the popup for multiple selected
    // entities.
    _core.addPopupMenuItem(this,
        "CMapWndMultipleEntitiesPopup",
	"----",
	multiEntitySepParams);

    MenuParams multiEntitySearchPopupMenuParams 
	= new MenuParams(_i18n.getString("Search"),  8500);
    _core.addPopupMenu(this,
	"CMapWndMultipleEntitiesPopup",
	"Search",
        multiEntitySearchPopupMenuParams);


    // The various options on the menu
    MenuItemParams multiEntitySearchMenuItemParams =  
	new MenuItemParams(_i18n.getString("Default"),100, KeyEvent.VK_C);
    _core.addPopupMenuItem(this,
	"CMapWndMultipleEntitiesPopup",
	"Search/Cmaps, Resources, and Web Information...",
	multiEntitySearchMenuItemParams);

    multiEntitySearchMenuItemParams =  
	new MenuItemParams(_i18n.getString("ResourcesContaining"),500, KeyEvent.VK_M);
    _core.addPopupMenuItem(this,
	"CMapWndMultipleEntitiesPopup",
	"Search/Cmaps and Resources Containing the Selection...", 
	multiEntitySearchMenuItemParams);

    multiEntitySearchMenuItemParams =
	new MenuItemParams(_i18n.getString("WebRelated"),1000, KeyEvent.VK_W);

    _core.addPopupMenuItem(this,
	"CMapWndMultipleEntitiesPopup",
        "Search/Web Information Related to the Selection and the Cmap...", 
	multiEntitySearchMenuItemParams);


    multiEntitySearchMenuItemParams =
	new MenuItemParams(_i18n.getString("WebContaining"),1500, KeyEvent.VK_B);
    _core.addPopupMenuItem(this, 
	"CMapWndMultipleEntitiesPopup",
        "Search/Web Information Containing the Selection...",
	multiEntitySearchMenuItemParams);
  }


  /**
   * Handlers are named by string, so renaming a handler method requires changing the matching
   * string here. Window menu items are registered with priority 17, popup items with 18 and the
   * popup opening listener with 5.
   */
  public void addEvtHandlers() throws Exception {
    int popupMenuItemPriorityLevel = 18;
    int topPriorityLevel = 17;
    // A single pattern event is shared by all popup registrations, whereas each window menu
    // registration builds its own MenuItemChosenEvt.
    MenuItemChosenEvt menuItemChosenPattern = new MenuItemChosenEvt();

    //Handlers for the search window menu
    // Search Menu Item
    _core.registerForWndMenuItemEvt (
	this,
	"CMapWnd",
	"Tools/Search/Cmaps, Resources, and Web Information...",
	new MenuItemChosenEvt(),
	this,
	"handleDefaultQuery",
	topPriorityLevel);

    // Search Menu Item
    _core.registerForWndMenuItemEvt (
	this,
	"CMapWnd",
        "Tools/Search/Cmaps and Resources...",
	new MenuItemChosenEvt(),
	this,
	"handleResQueryRequested",
	topPriorityLevel);

    // Search Menu Item
    _core.registerForWndMenuItemEvt (
	this,
	"CMapWnd",
        "Tools/Search/Web Information...",
	new MenuItemChosenEvt(), 
	this,
	"handleWsQueryRequested",
	topPriorityLevel);

    // Search Menu Item
    _core.registerForWndMenuItemEvt (
	this,
	"FolderBrowserWnd",
	"Tools/Search/Cmaps, Resources and Web Information...",
	new MenuItemChosenEvt(),
	this,
	"handleDefaultQuery",
	topPriorityLevel);

    // Search Menu Item
    _core.registerForWndMenuItemEvt (
	this,
	"FolderBrowserWnd",
        "Tools/Search/Cmaps and Resources...",
	new MenuItemChosenEvt(), 
	this,
	"handleResQueryRequested",
	topPriorityLevel);

    // Search Menu Item
    _core.registerForWndMenuItemEvt (
	this,
	"FolderBrowserWnd",
        "Tools/Search/Web Information...",
	new MenuItemChosenEvt(), 
	this,
	"handleWsQueryRequested",
	topPriorityLevel);
    
    // Reset Index is bound only in the folder browser window; the map window has no such item.
    _core.registerForWndMenuItemEvt(
        this,
        "FolderBrowserWnd",
        "Tools/Search/Reset Index...",
        new MenuItemChosenEvt(),
        this,
        "handleResetIndex",
        topPriorityLevel);

  // right click searches 

    //Handlers for the Concept Popup menu
    // popup Search Menu Item
    _core.registerForPopupMenuItemEvt (
	this,
        "CMapWndConceptPopup",
	"Search/Cmaps, Resources, and Web Information...",
	menuItemChosenPattern, 
	this,
	"hndlDefaultQueryRequested",
	popupMenuItemPriorityLevel);

    // Concept, linking phrase and multiple entity popups all send "containing the selection" to
    // the same handler, which quotes every valid label that is selected.
    _core.registerForPopupMenuItemEvt (
	this,
        "CMapWndConceptPopup",
	"Search/Cmaps and Resources Containing the Selection...",
	menuItemChosenPattern, 
	this,
	"hndlPopupConceptQueryRequested",
	popupMenuItemPriorityLevel);

    // popup Search Menu Item
    _core.registerForPopupMenuItemEvt (
	this,
        "CMapWndConceptPopup",
	"Search/Web Information Containing the Selection...",
	menuItemChosenPattern,
	this,
	"hndlPopupConceptWsRequested",
	popupMenuItemPriorityLevel);

    // popup Search Menu Item
    _core.registerForPopupMenuItemEvt (
	this,
        "CMapWndConceptPopup",
	"Search/Web Information Related to the Selection and the Cmap...",
	menuItemChosenPattern,
	this,
	"hndlPopupConceptWsRelatedRequested",
	popupMenuItemPriorityLevel);




    //Handlers for the CMapWndLinkingPhrase Popup menu
    // popup Search Menu Item
    _core.registerForPopupMenuItemEvt (
	this,
        "CMapWndLinkingPhrasePopup",
	"Search/Cmaps, Resources, and Web Information...",
	menuItemChosenPattern, 
	this,
	"hndlDefaultQueryRequested",
	popupMenuItemPriorityLevel);

    // Linking phrase popups reuse the concept handlers, because processQueryString handles both
    // concepts and phrases.
    _core.registerForPopupMenuItemEvt (
	this,
        "CMapWndLinkingPhrasePopup",
	"Search/Cmaps and Resources Containing the Selection...",
	menuItemChosenPattern, this, "hndlPopupConceptQueryRequested",
	popupMenuItemPriorityLevel);


    //Handlers for the CMapWndMultipleEntities Popup menu
    // popup Search Menu Item
    _core.registerForPopupMenuItemEvt (
	this,
        "CMapWndMultipleEntitiesPopup",
	"Search/Cmaps, Resources, and Web Information...",
	menuItemChosenPattern,
	this,
	"hndlDefaultQueryRequested",
	popupMenuItemPriorityLevel);

    _core.registerForPopupMenuItemEvt (
	this,
        "CMapWndMultipleEntitiesPopup",
	"Search/Cmaps and Resources Containing the Selection...",
	menuItemChosenPattern, 
	this,
	"hndlPopupConceptQueryRequested",
	popupMenuItemPriorityLevel);

    // popup Search Menu Item
    _core.registerForPopupMenuItemEvt (
	this,
        "CMapWndMultipleEntitiesPopup",
	"Search/Web Information Containing the Selection...",
	menuItemChosenPattern, 
	this,
	"hndlPopupConceptWsRequested",
	popupMenuItemPriorityLevel);

    // popup Search Menu Item
    _core.registerForPopupMenuItemEvt (
	this,
        "CMapWndMultipleEntitiesPopup",
	"Search/Web Information Related to the Selection and the Cmap...",
	menuItemChosenPattern, 
	this,
	"hndlPopupConceptWsRelatedRequested",
	popupMenuItemPriorityLevel);


    // popup Search Menu Item
    _core.registerForPopupMenuItemEvt (
	this,
        "FolderBrowserWndPopup",
	"Search/Cmaps, Resources, and Web Information...",
	menuItemChosenPattern, this, "handleDefaultQuery",
	popupMenuItemPriorityLevel);


    // The only folder browser popup item whose enablement is voted on, by handlePopupOpenEvts.
    _core.registerForPopupMenuItemEvt (
	this,
        "FolderBrowserWndPopup",
	"Search/Cmaps and Resources in...",
	menuItemChosenPattern, this, "hndlPopupSearchThisServer",
	popupMenuItemPriorityLevel);

    // popup Search Menu Item
    _core.registerForPopupMenuItemEvt (
	this,
        "FolderBrowserWndPopup",
	"Search/Web Information Containing the Selection...",
	menuItemChosenPattern, this, "handleDefaultQuery",
	popupMenuItemPriorityLevel);

    //This will send us a PopupOpeningEvt each time a popup is opened.
    _core.registerForPopupEvt (
	this, 
	"FolderBrowserWndPopup",
	new PopupOpeningEvt(), this,"handlePopupOpenEvts", 5);

    // Also registers this module to vote on the "Open" item of the same popup.
    _core.registerForPopupMenuItemEnableVoting(
	this,
	"FolderBrowserWndPopup",
	"Open", false);
  }

  public void addDSInstances() throws Exception {

  }

  public void getFromCore() throws Exception {

  }

  /**
   * Runs after every module is initialized; the server cache filled here lets the search window
   * show servers at once.
   */
  public void initCompleted() {
    System.out.println("Let's cache the server list...");

    // Cache the servers so they are instantly displayed in the search window
    WSServerUtil.init();

    System.out.println("Done. \n<Search Module> Hello. Init is completed.");
  }

  /**
   * Never blocks shutdown.
   */
  public boolean okToTerminate(){
    return true;
  }


  public void preliminaryCleanup() throws Exception {}

  public void finalCleanup()  {
  }

  public String getAuthorAddress(){
    return "search-author@mail.example";
  }

  public void handleSearchWndClosed(BaseEvt e) throws Exception {
  }

  public void handleSearchWndActivated(BaseEvt e) throws Exception {
  }

  /**
   * Decides whether "Search/Cmaps and Resources in..." is enabled for the current tree selection.
   * A selected ResourceNode is replaced by its parent. The item is disabled if that parent is
   * neither a FolderNode nor a PlaceNode, or if any selected or parent place's server status is
   * not "up". With no selection (null paths) the vote stays true. A resource inside a folder
   * leaves it enabled, while a place whose status is "down" disables it. If an exception is
   * thrown, it is printed and no vote is cast.
   */
  public void handlePopupOpenEvts(PopupOpeningEvt e){
	  CorePopup corePopup = e._corePopup;
	  // Other popup containers pass through without a vote.
	  if(corePopup.getContainerType().equals("FolderBrowserWndPopup")){
		try{
			//Allowed to be enabled by default.
			boolean allowed = true;

			//Get the list of selected nodes from the tree
			FBTree fbTree = (FBTree)corePopup.getPopupComponent();
			TreePath[] treePaths = fbTree.getSelectionPaths();

			if(treePaths != null){
				for(int x=0;x < treePaths.length; x++){
					//Get the path described by the tree path
					Object nextNodeObj = treePaths[x].getLastPathComponent();

					//If this is a resource, check if it's a leaf or a folder
					if(nextNodeObj instanceof ResourceNode){
						ViewNode next = (ViewNode)((ResourceNode)nextNodeObj).getParent();

						//If the resource is not a folder of a local place, disable
						if(!(next instanceof FolderNode) && !(next instanceof PlaceNode)){
							// One bad entry is enough to disable the item, so the loop stops at
							// the first one.
							allowed = false;
							break;
						}

						//The current node will be the valid parent
						nextNodeObj = next;
					}

					//Go no further if the object is a place that is not up
					if(nextNodeObj != null &&
							nextNodeObj instanceof PlaceNode &&
								!((PlaceNode)nextNodeObj).getServerInfo().getStatus().equals("up")){
						allowed = false;
						break;
					}
				}
			}

			//Call voting...
			corePopup.setMenuItemEnableVote(this, "Search/Cmaps and Resources in...", allowed);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	  }
  }


  /**
   * Creating an instance starts the index rebuild. The constructor registers as a CMIndex listener
   * before calling CMIndex.init(true), so progress reported from that call reaches this dialog. It
   * then shows the dialog.
   */
  public static class IndexProgress
    extends CoreProgressDialog
    implements IndexListener{
    /**
     * Used only to fetch localized strings for the dialog text.
     */
    private final SearchMod owner;
    /**
     * Records whether setRange has been applied for the current total. oldTotal is the total it is
     * compared with.
     */
    boolean rangeSet;
    int oldTotal;  
    public IndexProgress(SearchMod owner){
      super( owner._i18n.getString( "RebuildingIndex" ), 
             owner._i18n.getString( "RebuildingIndex"), 
             "",
             2, false );
      this.owner = owner;
      rangeSet = false;
      oldTotal = 0;
      CMIndex.addIndexListener(this);
      CMIndex.init( true );
      showDialog(1, true); 
    }


    /**
     * Thread counts are ignored; only overall progress is shown.
     */
    public void setNumberOfIndexThreads(int number){
    }
    /**
     * Updates the progress dialog to reflect the state of the the threads.
     * @param threadIndex the thread whose total resource count is updated.
     * @param total the number of resource assigned to this thread.
     */
    public void updateThread(int threadIndex, int total){
    }//updateThread


    /**
     *
     * @param progress the number of resources that have been indexed ( so far
     * )
     * @param total the total number of resources indexed. 
     */
    public void updateProgress(int progress, int total){

      // A changed total forces the range to be set again below.
      if( oldTotal != total ){
        rangeSet = false;
      }

      if( !rangeSet ){
        setRange( 0, total );
        rangeSet = true;
      }

      // The lower message reads, in the localized words, like "Completed 40 of 100 resources." for
      // progress 40 and total 100.
      updateUnitsCompleted(progress, total);
      updateLowerMessage( 
        owner._i18n.getString( "Completed" ) + 
        " "+ progress + " " +
        owner._i18n.getString( "of" ) + 
        " " + total + " " + 
        owner._i18n.getString( "ofResources" ) + 
        "." );

      // The dialog closes when progress reaches the total, or when progress is negative. A total
      // of 0 with progress 0 closes it on the first update.
      if( progress == total || progress < 0 ){
        setVisible(false);
        dispose();
      }

    }//updateProgress

  }


  /**
   * Opens a search with places, cmaps and web all checked. From a map window the current selection
   * becomes the query and the search starts at once with ws type "CMap Search". From other windows
   * the query stays empty, the type stays "Selection Search" and no search is started.
   */
  public void handleDefaultQuery(MenuItemChosenEvt e) {
      System.out.println("SearchMod::DefaultQuery");


      SearchWnd sw = createSearchWnd();
      if( sw != null){
        String query = "";
        sw._sp.setWsType( "Selection Search" );
        // Only windows that implement CMapComponentWndInterface supply a focused map component to
        // quote. From any other window, no encoded map or root web query is set.
        if ((e!=null) && (e.menuContainer != null) && 
            (e.menuContainer instanceof CMapComponentWndInterface)){
          query = processQueryString(
            ((CMapComponentWndInterface)e.menuContainer).
            getCMapComponentInFocus(), true );
          
          // processQueryString leaves _xmlMapEncoder null when nothing was selected, so the
          // encoded map is set only when a selection exists.
          if( _xmlMapEncoder != null )
              sw._sp.setEncodedCm( _xmlMapEncoder.getEncodedMap() );
          
          sw._sp.setRootWebQuery(_wsQuery);
        }
        sw._sp.setQueryField(query);
        sw._rp._placesCheckBox.setSelected(true);
        sw._rp._cmapCheckBox.setSelected(true);
        sw._rp._webCheckBox.setSelected(true);
        
        // The window is started before startSearch, and the search runs only when a query exists.
        sw.startApp();
        
        // This compares references. It works because processQueryString returns the same ""
        // literal when it finds nothing to quote.
        if( query != "" ){
          sw._sp.setWsType( "CMap Search" );
          sw._sp.startSearch(false);
        }
      }
    }

  /**
   * Same flow as handleDefaultQuery, but the web checkbox is unchecked and the ws type is never
   * set.
   */
  public void handleResQueryRequested(MenuItemChosenEvt e) {
      System.out.println("SearchMod::ResQuery with new Search");
      
      SearchWnd sw = createSearchWnd();
      if( sw != null ){
        String query = "";
        if ((e!=null) && (e.menuContainer != null) && 
            (e.menuContainer instanceof CMapComponentWndInterface)){
          query = processQueryString(
            ((CMapComponentWndInterface)e.menuContainer).
            getCMapComponentInFocus(), true );
          
          if( _xmlMapEncoder != null )
              sw._sp.setEncodedCm( _xmlMapEncoder.getEncodedMap() );
          
          sw._sp.setRootWebQuery(_wsQuery);
        }
        sw._sp.setQueryField(query);
        sw._rp._placesCheckBox.setSelected(true);
        sw._rp._cmapCheckBox.setSelected(true);
        sw._rp._webCheckBox.setSelected(false);
        
        sw.startApp();
        
        if( query != "" ){
          sw._sp.startSearch(false);
        }
      }
  }
    
  /**
   * Constructing the dialog starts the rebuild; the object itself is not kept.
   */
  public void handleResetIndex(MenuItemChosenEvt e){
    new IndexProgress(this);
  }

  //------------------------------------------------------------------------
  public void handleWsQueryRequested(MenuItemChosenEvt e) {
      
      System.out.println("SearchMod::WsQuery");
      
      // Web-only variant: places and cmaps are unchecked. The ws type switches to "CMap Search"
      // only when a selection gave a query.
      SearchWnd sw = createSearchWnd();
      if( sw != null ){
        String query = "";    
        sw._sp.setWsType( "Selection Search" );
        if ((e!=null) && (e.menuContainer != null) && 
            (e.menuContainer instanceof CMapComponentWndInterface)){
          query = processQueryString(
            ((CMapComponentWndInterface)e.menuContainer).
            getCMapComponentInFocus(), true );
          
          if( _xmlMapEncoder != null ) {
              sw._sp.setEncodedCm( _xmlMapEncoder.getEncodedMap() );
          }
          
          sw._sp.setRootWebQuery(_wsQuery);
        }
        
        sw._sp.setQueryField(query);
        sw._rp._placesCheckBox.setSelected(false);
        sw._rp._cmapCheckBox.setSelected(false);
        sw._rp._webCheckBox.setSelected(true);
        
        sw.startApp();
        
        if( query != "" ){
          sw._sp.setWsType( "CMap Search" );
          sw._sp.startSearch(false);
        }
      }
    }

  //----------------------------------------------------------------------
  public ServerInfo findPlaceServerInfo(ViewNode n){
    // Walks up the parent chain until it finds a PlaceNode and returns that place's server info.
    // It returns null at the root, and hndlPopupSearchThisServer reads null as "My Cmaps". For
    // example, a folder inside a folder inside a place returns that place's ServerInfo after two
    // recursive steps.
    ViewNode parent = (ViewNode)n.getParent();
	
    if (parent == null)
      return null;

    if (parent instanceof PlaceNode)
      return ((PlaceNode)parent).getServerInfo();
    return findPlaceServerInfo(parent);
  }



  /**
   * Limits a new search to the selected folders or places. Each selection is resolved to a place,
   * a folder or nothing, and three parallel arrays indexed by selection position are filled. A
   * second loop turns these into folder and server restrictions, checkbox states and location
   * table rows. With nothing selected, the scope follows the folder browser's selected view node
   * instead.
   */
  public void hndlPopupSearchThisServer( MenuItemChosenEvt e ){
	// Any container other than a popup is ignored.
	if (!(e.menuContainer instanceof CorePopup)) return;
	
	CorePopup corePopup =	(CorePopup)e.menuContainer;
	FBTree fbTree = (FBTree)corePopup.getPopupComponent();
System.out.println("Type is "+fbTree.getClass());
	TreePath[] tp = fbTree.getSelectionPaths();

	boolean selMyCmaps = false;
	// The window is created before the selection is examined; if creation fails, nothing else
	// happens.
	SearchWnd sw = createSearchWnd();
	if(sw == null) 
	  return;

	if (tp != null){
System.out.println("length of tree paths is "+tp.length);
	  ResourceInfo[]	ri = new ResourceInfo[tp.length];
	  ServerInfo[] si = new ServerInfo[tp.length];
	  String[] labels = new String[tp.length];
	
      for (int i=0;i<tp.length;i++){
        Object[] obj = tp[i].getPath();
System.out.println("Type is "+obj[0].getClass()+" "+obj[1].getClass());
	  Object nextNodeObj = tp[i].getLastPathComponent();

      //if this node is a resource, get its parent.
      if( nextNodeObj instanceof ResourceNode ) {
        // A resource carries neither folder nor place info, so its parent stands in for it.
        ViewNode tmp = (ViewNode)((ResourceNode)nextNodeObj).getParent();

        //If the parent is not a folder or a local place, disregard it
        //because it will have neither resource info or place info
        if(!(tmp instanceof FolderNode) && !(tmp instanceof PlaceNode))
                nextNodeObj = null;
        else
                nextNodeObj = tmp;
      }
      
      // A null node means the selection resolved to neither a place nor a folder; the else branch
      // treats it as My Cmaps.
      if( nextNodeObj != null ){
        if( nextNodeObj instanceof PlaceNode ){
          PlaceNode pNode = (PlaceNode)nextNodeObj;
          si[i] = pNode.getServerInfo();
          
          PlaceInfo pi = pNode.getPlaceInfo();
          // Place info is fetched on demand. A GetPlaceInfoEvt is posted and its reply awaited
          // while a progress dialog shows. The result is cached on the node with setPlaceInfo, so
          // the next search skips this step.
          if (pi == null){
			  CoreProgressDialog cpd =
				  new CoreProgressDialog(_i18n.getString("Search"),
					_i18n.getString("rootResourceInfoProgress",new Object[]{
							pNode.getServerInfo().getServerName() }), null, 1, 
					  corePopup.getComponentsWindow(), true );
			  cpd.showDialog(1, true, 1);
			  GetPlaceInfoEvt gpi = new GetPlaceInfoEvt(this, 
			  pNode.getServerInfo(), "guess", "guess", null);
			  
			  try{
			    EventSynchronizer sync = new EventSynchronizer(_core, this);
	
				sync.addEventToPost(gpi);
		
				sync.addExpectedReplyEvent(new GetPlaceInfoRepEvt());
		
				sync.setNrExpectedReplies(1);
		
				sync.setTimeout(-1);
		
				sync.go(0L, 17);
				GetPlaceInfoRepEvt rep_evt = 
				(GetPlaceInfoRepEvt) sync.getReplyEvent();
		
				pi = rep_evt._placeInfo;
				pNode.setPlaceInfo( pi );
			  }catch( Exception ex ){
			    ex.printStackTrace();
			  }finally{
           	        cpd.dispose();
		            // If the user aborted the dialog, the handler returns without starting the
		            // search window.
		            if( cpd.checkAbort() ){
		              return;
		            }
               }
		  }	
	
          // With no place info, the place has no root folder restriction; only the server is used.
          if( pi != null ){
            ri[i] = pi.getRootFolderInfo();
          } 
          else{
            ri[i] = null;
          }
	        labels[i] = si[i].getServerName();
        }else if( nextNodeObj instanceof FolderNode ){
          FolderNode fNode = (FolderNode)nextNodeObj;
          ri[i] = fNode.getResourceInfo();
	  si[i] = this.findPlaceServerInfo(fNode);
	  
	  // A null server means the folder is in My Cmaps rather than on a place.
	  String place = "";
	  if(si[i] == null)
		  place = "My Cmaps";
	  else
		  place = si[i].getServerName();
		  
          // Produces labels such as "Biology" on My Cmaps for the location table.
          labels[i] = "\"" + fNode.getLabel() + "\" on " + place;
        }
      }else{
          ri[i] = null;
          si[i] = null;
	  // Any unresolved selection turns on the My Cmaps flag, which later decides the cmap checkbox
	  // for server-scoped entries.
	  selMyCmaps = true;
	  labels[i] = "My Cmaps";
      }
	}

    // These are defaults before the restriction loop. The loop may change the checkboxes for each
    // entry, so the last entry's branch decides their final state.
    sw._rp._placesCheckBox.setSelected(false);
    sw._rp._cmapCheckBox.setSelected(true);
    sw._rp._webCheckBox.setSelected(false);
    sw._rp._myCmapsRestriction=false;
    sw._rp._placesRestriction=false;


        // _folderRestriction gets one entry per selection, null where no folder is known. The
        // restrict button is turned on as soon as any folder or server is known.
        for (int i=0;i<tp.length;i++){

	String ident=null;
        if (ri[i] != null){
	  ident = ri[i].getResourceId().toString();
          sw._rp._folderRestriction.add(ident);
	  sw._rp.restrictSearchButton.setSelected(true);
        }else{
          sw._rp._folderRestriction.add(null);
        }
        
        // No server but a known folder means a My Cmaps folder, so the search is limited to the
        // private server's id. With neither known, the cmap box is checked only for a single
        // selection; two unresolved selections leave it unchecked.
        if(si[i]==null){
	  if (ident!=null){
	    ident = PrivServer.getPrivServer().getServerId().toString();
            sw._rp._serverRestriction.add(ident);
	    sw._rp._myCmapsRestriction=true;
	    sw._rp._cmapCheckBox.setSelected(selMyCmaps);
	  }else{
	    sw._rp._cmapCheckBox.setSelected((tp.length==1));
	  }
        }else if (si[i] != null){
	  ident = si[i].getServerId();
          sw._rp._serverRestriction.add(ident);
	  sw._rp._placesRestriction = true;
	  sw._rp._placesCheckBox.setSelected(false);
          sw._rp._cmapCheckBox.setSelected(selMyCmaps);
	  sw._rp.restrictSearchButton.setSelected(true);
        }
	
	// A row is added only for entries with some scope; unresolved selections add none.
	if((ri[i] != null) || (si[i] != null))
          ((LocationTableModel)sw._rp._locationTable.getModel()).addLocation(
            new SearchLocation(ri[i], si[i], _core, this, labels[i]));
      }
	  // Re-lays out the restriction panel after rows were added, before the window is shown.
	  sw._rp.validate();
      sw.startApp();
      return;
    }

    //With no selection, the search scope follows the selected view node
    try{
      // Asks the folder browser for its selected view node through a synchronous request and
      // reply.
      GetSelectedViewNodeEvt gsvne = new GetSelectedViewNodeEvt();
      EventSynchronizer sync = new EventSynchronizer(_core, this);
      sync.addEventToPost(gsvne);
      sync.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
      sync.setNrExpectedReplies(1);
      sync.setTimeout(-1);
      sync.go(0L, 17);
      GetSelectedViewNodeRepEvt rep = (GetSelectedViewNodeRepEvt)sync.
											getReplyEvent();
      // A local node searches My Cmaps only, a remote one searches places only. If the request
      // fails, both are checked.
      if(rep._isLocal){
	sw._rp._cmapCheckBox.setSelected(true);
	sw._rp._placesCheckBox.setSelected(false);
      }else{
	sw._rp._cmapCheckBox.setSelected(false);
	sw._rp._placesCheckBox.setSelected(true);
      }
    }catch(Exception ex){
	  ex.printStackTrace();
	  sw._rp._cmapCheckBox.setSelected(true);
	  sw._rp._placesCheckBox.setSelected(true);
    }
    sw._rp._webCheckBox.setSelected(false);
    sw.startApp();
    return;
  }

    /**
     * Collects resource names under a folder of the private server. It recurses into entries whose
     * MIME major type is "x-nlk-project" and then also adds that subfolder's own name. Names come
     * back as strings, children before their folder. If ResioXcp is thrown, the names gathered so
     * far are returned.
     */
    public Vector getResourcesInFolder(String ident){

	Vector resources = new Vector();

        ObjectId folderId = new ObjectId(ident);

        try{
        Vector folderToc = PrivServer.getPrivServer().getFolderTOC(folderId);
        Enumeration toc = folderToc.elements();
	while(toc.hasMoreElements()){
          ResourceInfo ri = (ResourceInfo)toc.nextElement();
          MIMEType mt = ri.getResourceMIMETypeRef();
	  String major = mt.getMajorType();
	  if(major.equals("x-nlk-project")){
	    resources.addAll(getResourcesInFolder(ri.getResourceId().toString()));
	  }
	  resources.add(ri.getResourceName());
        }
	}catch(ResioXcp xcp){
	  System.out.println("Exception getting folder toc from privserver "+xcp);
	}
	return resources;
    }

  /**
   * Reorders a comma-separated record whose first field ends at "|". nextToken("|") returns the
   * text before the bar. The next nextToken(",") then starts at the bar, so oc keeps the leading
   * "|". oc is read but not returned. "*" in the third field becomes a tab. Input "A|B,x*y,C,U,D"
   * gives "A\tC\tU\tD\tx\ty". Fewer than six fields throws NoSuchElementException.
   */
  public String parseCR(String in){
	String origin = "";
 	String destination = "";
 	String oc = "";
 	String rc = "";
        String url = "";
        String line = "";

	StringTokenizer st = new StringTokenizer(in,",");
	origin = st.nextToken("|");
	oc = st.nextToken(",");
	line = st.nextToken(",");
	line = line.replaceAll("\\*","\t");
	rc = st.nextToken(",");
	url = st.nextToken(",");
	destination = st.nextToken(",");
        return origin+"\t"+rc+"\t"+url+"\t"+destination+"\t"+line;
  }


  /**
   * Every branch checks places, cmaps and web alike, so the window opens with all three sources
   * whatever is selected.
   */
  public void hndlPopupSearchAllServers( MenuItemChosenEvt e ){
	  
    if (!(e.menuContainer instanceof CorePopup)) return;
    CorePopup cp = (CorePopup)e.menuContainer;
    FBTree fbTree = (FBTree)cp.getPopupComponent();
    System.out.println("Type is "+fbTree.getClass());
    TreePath[] tp = fbTree.getSelectionPaths();

    SearchWnd sw = createSearchWnd();
    if( sw == null ) return;

    if (tp != null){
	System.out.println("length of tree paths is "+tp.length);
      for (int i=0;i<tp.length;i++){
	    System.out.println(" tp[i] path is "+tp[i].getPath());
        Object[] obj2 = tp[i].getPath();
	    System.out.println("Type is "+obj2[0].getClass()+" "+obj2[1].getClass());
        if (obj2[1] instanceof PlaceNode){
          sw._rp._placesCheckBox.setSelected(true);
          sw._rp._cmapCheckBox.setSelected(true);
          sw._rp._webCheckBox.setSelected(true);
        }else{
          sw._rp._placesCheckBox.setSelected(true);
          sw._rp._cmapCheckBox.setSelected(true);
          sw._rp._webCheckBox.setSelected(true);
        }
	  }
    }else{
	  sw._rp._placesCheckBox.setSelected(true);
	  sw._rp._cmapCheckBox.setSelected(true);
	  sw._rp._webCheckBox.setSelected(true);
    }
    sw.startApp();
    return;
  } 
  

    /**
     * Quotes the selection with the shortest-path web query (all=true). It opens with the
     * createSearchWnd defaults of places and cmaps checked and web unchecked, then searches at
     * once. An empty selection opens nothing.
     */
    public void hndlPopupConceptQueryRequested(MenuItemChosenEvt e){
      String query = processQueryString( e );
      if( query != "" ){
        SearchWnd win = createSearchWnd(query, "Selection Search");
        if(win != null){
          win.startApp();
          win._sp.startSearch(false);
        }
  
      }else{
        System.out.println( "Nothing to Search for." );
      }
    }
  
    /**
     * Same as the concept query, plus web results and ws type "CMap Search".
     */
    public void hndlDefaultQueryRequested(MenuItemChosenEvt e){
      String query = processQueryString( e );
      if( query != "" ){
        SearchWnd win = createSearchWnd(query, "CMap Search");
        if(win != null){
          win._rp._webCheckBox.setSelected(true);
          win.startApp();
          win._sp.startSearch(false);
        }
      }else{
        System.out.println( "Nothing to Search for." );
      }
    }
  
    /**
     * all=false makes the root web query list only the selected concept labels, with no shortest
     * paths. Only web is searched.
     */
    public void hndlPopupConceptWsRequested(MenuItemChosenEvt e){
      String query = processQueryString( e, false );
      if( query != "" ){
        SearchWnd win = createSearchWnd(query, "Selection Search");
        if(win != null){
          win._rp._placesCheckBox.setSelected(false);
          win._rp._cmapCheckBox.setSelected(false);
          win._rp._webCheckBox.setSelected(true);
          win._sp.setWsType( "Selection Search" );
          win.startApp();
          win._sp.startSearch(false);
        }
      }else{
        System.out.println( "Nothing to Searh for." );
      }
  
    }//handlePopupConceptWsRequested
  
    /**
     * The window is created with the plain query, then its field is replaced by the query wrapped
     * in the localized wrPrefix and wrSuffix strings.
     */
    public void hndlPopupConceptWsRelatedRequested(MenuItemChosenEvt e){
      String query = processQueryString( e, true );
      if( query != "" ){
        //Wrap the search string with the web refinements, wrPrefix, wrSuffix
        SearchWnd win = createSearchWnd(query, "CMap Search");
        if(win != null){
          win._sp.setQueryField(_i18n.getString("wrPrefix") + query + _i18n.getString("wrSuffix"));
          win._rp._placesCheckBox.setSelected(false);
          win._rp._cmapCheckBox.setSelected(false);
          win._rp._webCheckBox.setSelected(true);
          win.startApp();
          win._sp.startSearch(false);
        }
      }else{
        System.out.println( "Nothing to Searh for." );
      }
  
    }//hndlPopupConceptWsRelatedRequested
  
    /**
     * Shortcut that asks for the full shortest-path web query.
     */
    private String processQueryString ( MenuItemChosenEvt e ){
      return processQueryString(e, true);
    }
  
    /**
     * Assumes the menu container is a CorePopup whose component is a CMapComponent. Any other
     * container fails with a ClassCastException.
     */
    private String processQueryString ( MenuItemChosenEvt e, boolean all ){
      return processQueryString( 
        (CMapComponent)(((CorePopup)e.menuContainer).getPopupComponent()), all );
  
    }
  
    /**
     * Builds the search string from the selected map entities. It also resets and then fills
     * _xmlMapEncoder and _wsQuery, which the callers read next. Concept labels come first, then
     * linking phrase labels, each quoted. Selecting concept "Water" and phrase "is part of" gives
     * "\"Water\"  \"is part of\" ". If the only selected concepts have invalid labels, "\"\"" is
     * returned, so callers still open a search.
     */
    private String processQueryString(CMapComponent cmc, boolean all ){
      String query = "";
      String phraseQuery = "";
      boolean offendingConcept = false;

       
      ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
      Enumeration graphicalSelNodes = cmc.getSelectedGraphicalEntitys();

    //Put the cm concepts into a hash with the label as the key.
      Vector conceptLabels = new Vector();
      Vector selectedSurrogateConcepts = new Vector();

      // When two concepts share a label, the later one overwrites the earlier, so a selected label
      // maps to the last concept put in the table.
      Hashtable mapToConcepts = new Hashtable();
      Enumeration cmConceptEnum = cm.getConceptRefs();
      while ( cmConceptEnum.hasMoreElements() ){
        Concept c = ((Concept)cmConceptEnum.nextElement());
        mapToConcepts.put( c.getLabel(), c );
      }

      //putting concepts into a vector to use for mapToConcepts
      while( graphicalSelNodes.hasMoreElements() ){
        Object o = graphicalSelNodes.nextElement();
        if( o instanceof GraphicalConcept ) {
          String tmp = ((GraphicalNode)o).getNodeLabel();
          if( validateLabel( tmp ) ){
            conceptLabels.add( tmp );
            Concept c = (Concept)mapToConcepts.get( tmp );
    System.out.println("Adding selected concept "+tmp+" with concept "+c);
            // May add null when no concept in the map has this label.
            selectedSurrogateConcepts.add( c );
          }else{
            System.out.println("Selected concept has an empty label.");
            offendingConcept = true;
          }
        }
      }

      // Reset on every call, so an earlier call's encoder and web query are not reused when
      // nothing is selected.
      _xmlMapEncoder = null;
      _wsQuery = "";


      //For initial confirmation
      graphicalSelNodes = cmc.getSelectedGraphicalEntitys();
      if( graphicalSelNodes.hasMoreElements() ){
        // If anything selected, build query strings
        _xmlMapEncoder = new XmlMapEncoder( cmc );
        _wsQuery = getRoots( new EnhancedMapEncoder( cmc ), selectedSurrogateConcepts, all );
        System.out.println("The web query is " + _wsQuery );
      }


      // Find selected nodes and links
      while( graphicalSelNodes.hasMoreElements() ){
        GraphicalEntity ge =  (GraphicalEntity)graphicalSelNodes.nextElement();
        // Tested before GraphicalNode, so linking phrases go to phraseQuery and every other node,
        // concepts included, goes to query.
        if( ge instanceof GraphicalLinkingPhrase ) {
          GraphicalLinkingPhrase l = (GraphicalLinkingPhrase)ge;
          if( validateLabel( l.getNodeLabel() ) ){
            phraseQuery += "\"" + stripChars( l.getNodeLabel() ) + "\" ";
          }
  
        }else if( ge instanceof GraphicalNode) { // either a surrogate or or a concept.
            GraphicalNode gn = (GraphicalNode)ge;
            if( validateLabel( gn.getNodeLabel() ) ){
              query += "\"" + stripChars( gn.getNodeLabel() ) + "\" ";
            }
        }
      }
  
      // Concept labels first, then linking phrase labels
      String searchString = "";
      if( query != "" ){
        searchString = query;
      }
      if( phraseQuery != "" ){
        searchString += " " + phraseQuery;
      }
  
      System.out.println( "Search String: " + searchString );
  
      // A reference comparison. searchString is still the "" literal only when nothing was added.
      if( searchString == "" && offendingConcept ){
        searchString = "\"\"";
      }
  
      return searchString;
    }

    /**
     * Rejects labels that are blank after trimming, and the exact text "????". A null label throws
     * NullPointerException.
     */
    private boolean validateLabel( String label ){
      
      if( ( label.trim().length() == 0 ) || ( label.equals( "????" ) ) ) {
        return false;
      }else{
        return true;
      }
    }


    /**
     * Builds the web query root. With all, each selected concept adds one bracket group holding
     * the labels along the first shortest path the encoder returns for it. Without all, one group
     * holds the selected labels. For A and B without all the result is "(  [ \"A\" \"B\" ]  )". An
     * empty list with all gives "(  )".
     */
    public String getRoots(EnhancedMapEncoder enc, Vector concepts, boolean all) {

	String ret = "( ";
	
	if(all) {
	    //Build a list of shortest paths between selected nodes
	    Enumeration conceptEnum = concepts.elements();
	    
	    while( conceptEnum.hasMoreElements() ){
		Concept tmp = (Concept)conceptEnum.nextElement();
		// Only the first of the returned paths is used.
		Vector shortPath = (Vector)(enc.getShortestPaths(tmp)).get(0);
		
		ret += " [ ";

		Enumeration pathEnum = shortPath.elements();
		while( pathEnum.hasMoreElements() ){
		    Concept c = (Concept)pathEnum.nextElement();
		    ret += "\"" + c.getLabel() + "\" ";
		}
		ret += "] ";
	    }//for	    

	}else {
	    ret += " [ ";
	    //Only the labels of the selected concepts
	    Enumeration conceptEnum = concepts.elements();
	    Concept tmp;
	    while( conceptEnum.hasMoreElements() ){
		tmp = (Concept)conceptEnum.nextElement();
		ret += "\"" + tmp.getLabel() + "\" ";
	    }
	    ret += "] ";
	}//else
	
	return ret + " )";
    }

    //The string cannot contain certain characters, like parens, so
    //we have to strip them out before handing it off to the web servers
    public String stripChars(String val){
      // Replaces each character that is not a letter, digit, space or underscore with a space,
      // keeping the length. "H2O (water)" becomes "H2O  water ". Because delete and insert happen
      // at the same index, i still points at the replaced character.
      StringBuffer sb = new StringBuffer(val);
      for(int i = 0; i < sb.length(); i++){
        if(!Character.isLetterOrDigit(sb.charAt(i)) &&
           sb.charAt(i) != ' ' && sb.charAt(i) != '_'){
          sb.deleteCharAt(i);
          sb.insert(i, ' ');
        }
      }
      return sb.toString();
    }




  /**
   * Lists the places reachable through FolderFetcher as a flat vector alternating server name and
   * host name. Two places give four entries: name1, host1, name2, host2. If fetching fails, the
   * error is printed and an empty vector is returned.
   */
  public Vector getServers(){

	FolderFetcher fFetcher = new FolderFetcher(_core, this);
	Vector allPlaces = new Vector();
    try{

		allPlaces = fFetcher.getPlaces(
			"guest", "guest", null);
	}catch(Exception e){
		  System.out.println("stack trace in IndexerMod::handleIndexRequested");
		  e.printStackTrace();
	    }



	    System.out.println("Servers :");

		Vector ret = new Vector();
		PlaceInfo pi;
		ServerInfo tmp;
	    for(Enumeration places=allPlaces.elements();places.hasMoreElements( );){
		  pi = (PlaceInfo) places.nextElement( );
		  tmp = pi.getServerInfoRef( );
	    	System.out.println("    " + tmp.getHostName( ) );
			ret.add(tmp.getServerName());
			ret.add(tmp.getHostName());
	    }

	  return ret;
  }


// ------------------------ UI Callback ----------------------------------
  private SearchWnd createSearchWnd( String query, String wstype ){
    // Copies the encoded map and the root web query left by the latest processQueryString call, so
    // that call must come first. Sets the query and ws type and checks places and cmaps but not
    // web; callers override the checkboxes as needed.
    SearchWnd sw = createSearchWnd();
    if( sw != null ){
      if( _xmlMapEncoder != null ){		
        sw._sp.setEncodedCm( _xmlMapEncoder.getEncodedMap() );
      }
      sw._sp.setRootWebQuery(_wsQuery);
      sw._sp.setQueryField(query);
      sw._sp.setWsType( wstype );
      //Cmtools system defaults
      sw._rp._placesCheckBox.setSelected(true);
      sw._rp._cmapCheckBox.setSelected(true);
      sw._rp._webCheckBox.setSelected(false);
    }
    return sw;
  }

  
  
  
  /**
   * Returns a new SearchWnd from the core, or null if creating it throws. Every caller checks for
   * null before using the window.
   */
  private SearchWnd createSearchWnd(){
    SearchWnd ret = null;
    try{
     ret = (SearchWnd)_core.createWnd ("SearchWnd", false);
    }
    catch(Exception ex){
      ex.printStackTrace ( );
    }
    return ret;
  }
  

  private Core _core;
  private static Core _staticCore;
  private static Module _staticMod;


  //Instances of I18N of all the add-on
  public I18N _i18n = null;

  /**
   * Written by processQueryString and read by the handlers and createSearchWnd just after it. It
   * is null when the last call had no selection.
   */
  private XmlMapEncoder _xmlMapEncoder;
  
  /**
   * Null until the first processQueryString call and "" after a call with no selection. Every read
   * in this class follows such a call.
   */
  protected String _wsQuery;

  public Vector _allServers;

}
