/*
 * Plugs the map-of-maps feature into the host Core as a Module. initialize stores the core and
 * builds the MomSessionManager, and addEvtHandlers then registers window, folder-browser, menu and
 * popup events whose handlers all forward to that session manager. Both of those and every handler
 * use _core or _session, so initialize must run first. Handlers are synchronized on the module
 * instance, so events reach the session one at a time.
 */
package nlk.mom;

import core.base.Core;
import core.base.CoreCnt;
import core.base.MenuItemParams;
import core.base.MenuSeparatorParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.event.WndClosedEvt;
import core.event.WndOpenedEvt;
import core.util.SysUtils;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import nlk.base.ObjectId;
import nlk.cmap.CMapWnd;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.util.CMapSettings;
import nlk.util.i18nWrapper;

public class MomMod extends CoreCnt implements Module{

	/**
	 * This must stay declared above the string constants: static fields initialize in textual
	 * order, and moving it below would make those getstr calls run on null.
	 */
	private static i18nWrapper _i18n = new i18nWrapper("nlk.mom.encodings.MomMod");

	/**
	 * FILEMITEM is the fixed path segment in menu paths such as "File/" + FBMTXT, while
	 * FILEMITEM_MENU is the localized label passed to MenuItemParams.
	 */
	public static final String FILEMITEM      = "File";
	public static final String FILEMITEM_MENU = _i18n.getstr("fb_file_mitem");
	public static final String FBMTXT         = _i18n.getstr("fb_mom_mitem");
	public static final String MPOPUPTXT      = Mom.MOM_TXT + "...";
	public static final String CWMTXT         = _i18n.getstr("cmapwnd_mom_mitem");
	public static final String CWEDITMITEM    = "File";
	public static final String CWEDITMITEM_MENU = _i18n.getstr("cmapwnd_edit_mitem");


	private Core _core = null;
	/**
	 * Set by the constructor, so getMomMod returns null until an instance exists, and later
	 * constructions overwrite it.
	 */
	private static MomMod _thisModule = null;

	protected MomSessionManager _session = null;
	protected String            _myViewRootNode = "My Cmaps";

	private String _moduleName;
	private String _moduleInfo;
	private String _version;
	private String _description;
	private String _authorEmailAddress;

	public MomMod() {
		super();
		_thisModule = this;
		_moduleInfo            = _i18n.getstr("module_info");
		// getName and getDescription read only the static _i18n, so calling them before initialize
		// is possible.
		_moduleName            = getName();
		_description           = getDescription();
		_version               = "$Revision: 1.27 $";
		_authorEmailAddress    = "devlist@mailhost.example";
	}

	public static MomMod getMomMod(){return _thisModule;}

	/****************************************************************************************************
	 * Module interface implementation
	 ****************************************************************************************************/
	public void initialize( Core core ) throws Exception {
		if( core == null ) throw new NullPointerException( "core" );
		_core = core;
		// Created only after _core is assigned, because the session manager receives the core.
		_session = new MomSessionManager(_core,this);
	}

	public String  getName()               {return _i18n.getstr("module_name");}
	public String  getVersion()            {return _version;}
	public String  getDescription()        {return _i18n.getstr ("module_desc");}

	public void registerDSTypes()   throws Exception{}

	/**
	 * Shared lookup for the recurser classes, which use it for labels such as "modified" and
	 * "checking_mom".
	 */
	protected static String i18n (String key) {return _i18n.getstr (key);};

	public void registerPopupTypes()   throws Exception{
	}
	public void addMenus() throws Exception{
	}
	public void addEvtHandlers() throws Exception {
		int evtPriority = 17;
		KeyStroke momEd = KeyStroke.getKeyStroke( KeyEvent.VK_M,
		                                          SysUtils.metaMask() );
		// These are fallback positions; each localized override below replaces its default only
		// when it parses as an integer.
		int cwPos  = 21000;
		int fbPos  = 3500;
		int popPos = 1500;
		int popSPos = 2000; // popup separator
		try{
			fbPos = Integer.parseInt( _i18n.getstr( "fb_mitem_pos"   ) );
		}catch( Exception ex ){}
		try{
			cwPos = Integer.parseInt( _i18n.getstr( "cw_mitem_pos"     ) );
		}catch( Exception ex ){}
		// Both popup values share one try. If fb_popup_mpos parses to 1200 and fb_popup_spos
		// fails, popPos becomes 1200 while popSPos stays 2000. If fb_popup_mpos fails,
		// fb_popup_spos is never read.
		try{
			popPos  = Integer.parseInt( _i18n.getstr( "fb_popup_mpos" ) );
			popSPos = Integer.parseInt( _i18n.getstr( "fb_popup_spos" ) );
		}catch( Exception ex ){}
		// All three items get the same mnemonic M and the same meta+M accelerator.
		MenuItemParams fbmtm = new MenuItemParams( FILEMITEM_MENU, fbPos, KeyEvent.VK_M, momEd );

		MenuItemParams mpopm = new MenuItemParams( FBMTXT, popPos, KeyEvent.VK_M, momEd );
		MenuItemParams cwmpm = new MenuItemParams( CWMTXT, cwPos, KeyEvent.VK_M, momEd );
		MenuItemChosenEvt evt = new MenuItemChosenEvt();

		// Handlers are named by string, so renaming any handler method below breaks its
		// registration without a compile error.
		_core.registerForWndEvt( this, "CMapWnd", new WndOpenedEvt(), this, "CMapWndOpenedEvtHandler", evtPriority );
		_core.registerForWndEvt( this, "CMapWnd", new WndClosedEvt(), this, "CMapWndClosedEvtHandler", evtPriority );
		_core.registerForModuleEvt( this, new ViewNodeSelectedEvt(), this, "ViewNodeSelectedEvtHandler", evtPriority );
		_core.registerForModuleEvt( this, new ViewNodeDeselectedEvt(), this, "ViewNodeDeselectedEvtHandler", evtPriority );


		// The path passed to addWndMenuItem must match the one passed to registerForWndMenuItemEvt
		// and the voting call character for character.
		_core.addWndMenuItem( this, "FolderBrowserWnd", FILEMITEM + "/" + FBMTXT, fbmtm );
		_core.registerForWndMenuItemEvt( this, "FolderBrowserWnd", FILEMITEM + "/" + FBMTXT, evt, this, "FBWndMomMenuItemEvtHandler", evtPriority );
		_core.registerForWndMenuItemEnableVoting( this, "FolderBrowserWnd",
		                                          FILEMITEM + "/" + FBMTXT, false );
		_core.addPopupMenuItem( this, "FolderBrowserWndPopup", MPOPUPTXT, mpopm);
		// The separator is placed at popSPos (default 2000), while the popup item uses popPos
		// (default 1500).
		_core.addPopupMenuItem( this, "FolderBrowserWndPopup", "Mom separator", new MenuSeparatorParams(popSPos) );
		_core.registerForPopupMenuItemEvt( this, "FolderBrowserWndPopup", MPOPUPTXT, evt, this, "FBWndPopupMomMenuItemEvtHandler", evtPriority );
		_core.registerForPopupMenuItemEnableVoting( this, "FolderBrowserWndPopup", MPOPUPTXT, true );
		_core.registerForPopupEvt( this, "FolderBrowserWndPopup", new PopupOpeningEvt(), this, "handlePopupOpenEvt", evtPriority );

		_core.addWndMenuItem( this, "CMapWnd", FILEMITEM + "/" + CWMTXT, cwmpm );
		_core.registerForWndMenuItemEvt( this, "CMapWnd", FILEMITEM + "/" + CWMTXT,
		                                 new MenuItemChosenEvt(), this, "CMapWndMomMenuItemEvtHandler", evtPriority );

	}

	public void addDSInstances() throws Exception {
	}

	public void getFromCore() throws Exception {
		// This cast assumes the core's settings object is a CMapSettings; any other type throws
		// ClassCastException.
		String   wd       = ((CMapSettings)_core.getAppSettings()).getWorkingDirectory();
		msg( "Working directory reported by Core: "+wd );
	}

	public void initCompleted() {
	}

	public boolean okToTerminate(){
		return true;
	}

	public void preliminaryCleanup() throws Exception {
	}

	public void finalCleanup(){}

	public String getAuthorAddress() {return _authorEmailAddress; }

	/****************************************************************************************************
	 * Handlers for Evts from CMapWnd & FolderBrowserWnd
	 ****************************************************************************************************/
	public synchronized void CMapWndOpenedEvtHandler(WndOpenedEvt evt){
		// The window open and close events let the session manager track CMap windows.
		_session.CMapWindowOpened(evt);
	}
	public synchronized void CMapWndClosedEvtHandler(WndClosedEvt evt){
		_session.CMapWindowClosed(evt);
	}
	public synchronized void ViewNodeSelectedEvtHandler(ViewNodeSelectedEvt evt){
	  // Selection, deselection and popup opening all go through the overloaded update, keyed by
	  // event type.
	  _session.update(evt);
	}
	public synchronized void ViewNodeDeselectedEvtHandler(ViewNodeDeselectedEvt evt){
	  _session.update(evt);
	}
	public synchronized void handlePopupOpenEvt( PopupOpeningEvt evt ){
		_session.update(evt);
	}
	public synchronized void FBWndMomMenuItemEvtHandler( MenuItemChosenEvt evt ){
		// The menu-bar item and the popup item both end in FBWndMomMenuItemHandler, so they behave
		// the same.
		_session.FBWndMomMenuItemHandler(evt);
	}
	public synchronized void CMapWndMomMenuItemEvtHandler( MenuItemChosenEvt evt ){
		_session.CMapWndMomMenuItemHandler(evt);
	}
	public synchronized void FBWndPopupMomMenuItemEvtHandler( MenuItemChosenEvt evt ){
		_session.FBWndMomMenuItemHandler(evt);
	}

	/**
	 * msg has an empty body, so debug text from this class and from the recursers produces no
	 * output.
	 */
	protected static void msg (String msg) {
	}

	public void createMom(ObjectId oid, CMapWnd cmwnd) {
	// This call reaches _session, so it needs initialize to have run first.
	_session.createMomForFolder(oid,cmwnd);
	}
}
