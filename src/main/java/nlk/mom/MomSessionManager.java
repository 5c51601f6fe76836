/*
 * Tracks folder-browser selection to vote on whether the MOM menu item is enabled, and keeps a
 * two-way registry between open concept-map windows and the resource ids of their maps. When the
 * MOM item is chosen from a folder browser, its popup or a concept-map window, the manager
 * resolves the selected resource, its parent folder and any MOM reachable through a folder's
 * "mapOfMapsRef" key, then hands all of them to MomControlBlock. Server work goes through
 * FolderFetcher, or by posting a module event and waiting for one reply through synchronize.
 * saveMom links a map and a folder in both directions and saves the folder info before the map.
 * openMom reuses a registered window or asks for a new one, then centers on and selects the
 * concept linking to a given resource.
 */
package nlk.mom;

import core.base.Core;
import core.base.CoreMenuContainer;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.event.PopupOpeningEvt;
import core.event.WndClosedEvt;
import core.event.WndOpenedEvt;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;

import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.ExtDate;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapCenteredViewPortEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.GetResourceEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.GetResourceRepEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.event.resourceManager.SetResourceInfoEvt;
import nlk.event.resourceManager.SetResourceInfoRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.resio.PrivServer;
import nlk.util.CMapComponent;
import nlk.util.FolderFetcher;
import nlk.util.i18nWrapper;

public class MomSessionManager {
  /**
   * When true, opening a MOM window runs the MOM check through the menu handler. When false,
   * CMapWindowOpened skips the check for the next MOM opened and sets this back to true, so false
   * suppresses exactly one check.
   */
  protected boolean _checkMomAfterOpening = true;

  /**
   * Bundle name read by i18n() for the texts of the dialogs shown here.
   */
  private i18nWrapper _i18n = new i18nWrapper ("nlk.mom.encodings.MomSessionManager");
  private Core _core = null;

  private MomMod _mod = null;

  private FolderFetcher _folderFetcher = null;

  private FolderBrowserWnd _fbWnd = null;

  /**
   * Last folder-browser selection, or null after a deselection; getSelectedResInfo and
   * selectionIsFolder read from it.
   */
  private ViewNodeSelectedEvt _vnse = null;

  /**
   * Enable vote for the MOM menu item, shared by the menu bar and the popup; it only becomes true
   * for a selected folder that is not the root.
   */
  private boolean _lastEnable = false;

  /**
   * Holds one window per map id; when several windows show the same map, the latest registration
   * wins here.
   */
  private Hashtable _cmapid2windowTable = null;

  /**
   * Holds every registered window, so CMapWindowClosed can find another window still showing a map
   * and hand the map id to it.
   */
  private Hashtable _window2cmapidTable = null;

  /**
   * Credentials passed to the FolderFetcher and resource-manager requests that take them;
   * getParentResourceInfos and the PrivServer lookup do not use them.
   */
  private String _account = "guest", _password = "guest";

  /**
   * Hidden so that no instance exists without a core and a module, which every posted request
   * needs.
   */
  private MomSessionManager () {

  }

  /**
   * Both arguments are required because the fetcher and every synchronized request are built from
   * them; the window tables start empty.
   */
  public MomSessionManager (Core c, MomMod mod) {
    if (c==null || mod==null) throw new IllegalArgumentException ("Null argument creating MomSession Object");
    _mod = mod;
    _core = c;
    _folderFetcher = new FolderFetcher (_core, _mod);
    _cmapid2windowTable = new Hashtable ();
    _window2cmapidTable = new Hashtable ();
  }

  /**
   * Recomputes the vote from scratch: it starts false and becomes true only when the event has
   * resource info, no server info, is a folder and is not the root folder. For example, selecting
   * the root folder votes false. An exception is logged, and the menu vote is still cast
   * afterwards.
   */
  protected synchronized void update (ViewNodeSelectedEvt vnse) {
    _vnse = vnse;
    _lastEnable = false;

    try {
      _fbWnd = (FolderBrowserWnd)_vnse._folderBrowserWnd;

      ResourceInfo resI  = _vnse._resourceInfo;
      if (resI!=null) {
        MomSessionManager.msg ("Res.Name= " + resI.getResourceName());
        _vnse._resourceInfo.getResourceMIMETypeRef();

        // Only an event without server info can turn the vote on; any other node keeps it false.
        if (_vnse._serverInfo == null) {
          if (_vnse._isFolder) {
            MomSessionManager.msg ("Is root folder? == " + String.valueOf(_vnse._isRootFolder));
            _lastEnable = !_vnse._isRootFolder;
          }
          else _lastEnable = false;
        }
      }
    }
    catch (Exception ex) {
      MomSessionManager.msg ("Xcp running update with ViewNodeSelectedEvt:");
      ex.printStackTrace ();
    }
    setMomMenuItem ();
  }

  /**
   * Keeps the window reference even on deselection so setMomMenuItem has a window to cast its
   * false vote on.
   */
  protected synchronized void update (ViewNodeDeselectedEvt vnde) {
    _fbWnd = (FolderBrowserWnd)vnde._folderBrowserWnd;
    _vnse = null;
    _lastEnable = false;
    setMomMenuItem ();
  }

  /**
   * Only records the menu container as the current browser window; the cast assumes the container
   * is a FolderBrowserWnd.
   */
  protected synchronized void update (MenuItemChosenEvt mice) {
    MomSessionManager.msg ("Updating session with MenuItemChosenEvt");
    _fbWnd = (FolderBrowserWnd)mice.menuContainer;
  }

  /**
   * Only folder-browser popups are handled. The popup vote reuses the value computed by the last
   * selection event rather than recomputing it.
   */
  protected synchronized void update (PopupOpeningEvt poe) {
    MomSessionManager.msg ("Updating session with PopupOpeningEvt");
    CorePopup popup = poe._corePopup;
    if (popup.getContainerType().equals ("FolderBrowserWndPopup")) {
      _fbWnd = (FolderBrowserWnd)popup.getComponentsWindow ();
      try {
        popup.setMenuItemEnableVote (_mod, MomMod.MPOPUPTXT, _lastEnable);
      } catch (Exception ex) {
        MomSessionManager.msg ("Xcp running update with PopupOpeningEvt:");
        ex.printStackTrace ();
      }
    }
  }

  /**
   * Votes on the "File/" entry of the browser's menu bar. If no browser window has been recorded
   * yet, the call fails and the failure is logged rather than thrown.
   */
  private void setMomMenuItem () {
    try {
      _fbWnd.setMenuItemEnableVote (_mod, "File/"+MomMod.FBMTXT, _lastEnable);
    } catch (Exception ex) {
      MomSessionManager.msg ("Xcp setting menu item Enable Vote:");
      ex.printStackTrace ();
    }
  }

  public boolean getMomMenuItemEnabled () {
    return _lastEnable;
  }

  /** Returns the ResourceInfo of the selected resource (folder or file) on the Folder Browser window
    */
  public ResourceInfo getSelectedResInfo () {
    return (_vnse == null) ? null : _vnse._resourceInfo;
  }

  public boolean selectionIsFolder () {
    return (_vnse == null) ? false : _vnse._isFolder;
  }

  public FolderBrowserWnd getFolderBrowserWnd () {
    return _fbWnd;
  }

  /**
   * Reads the map's resource id through the focused map component and registers the window in both
   * tables. A map whose resource info carries "momFolderRef" is treated as a MOM, and its check
   * runs by passing the window in a synthetic MenuItemChosenEvt to the same handler the menu item
   * uses.
   */
  protected void CMapWindowOpened (WndOpenedEvt woe) {
    MomSessionManager.msg ("Running CMapWindowOpened ()");
    CMapWnd cw = (CMapWnd)woe._coreWnd;

    ResourceInfo cmapRI = cw.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
    ObjectId actualCMapRId = cmapRI.getResourceId();
    _cmapid2windowTable.put (actualCMapRId, cw);
    _window2cmapidTable.put (cw, actualCMapRId);
    if(cmapRI.get("momFolderRef")!=null) {    //sanity check, the "MOM_FOLDER_KEY"
      MomSessionManager.msg ("\n\nCmap is a MOM !");
      if (_checkMomAfterOpening) {
        MomSessionManager.msg ("Will check if this MOM is up to date...\n");
        CMapWndMomMenuItemHandler (new MenuItemChosenEvt ("CMapWindowOpened", cw));
      }
      else {
        MomSessionManager.msg ("No need to check this MOM.\n");
        _checkMomAfterOpening = true;   // reset
      }
    }
  }

  protected void CMapWindowClosed (WndClosedEvt wce) {
    MomSessionManager.msg ("Running CMapWindowClosed ()");
    CMapWnd cw = (CMapWnd)wce._coreWnd;
    // A window never registered when it opened (its map has no id) has no entry to remove.
    ObjectId x = (ObjectId)_window2cmapidTable.remove (cw);
    // The id keeps a window while another window on the same map is still open.
    if (x != null && _cmapid2windowTable.get (x) == cw) {
      // Drops the closed window's id mapping, then scans the remaining windows so that another
      // window still on that map takes over the id. For example, with windows A and B on map M and
      // M mapped to B, closing B remaps M to A. If no window remains, M stays unmapped, and if
      // several remain, the last one enumerated wins.
      _cmapid2windowTable.remove (x);
      for (Enumeration e = _window2cmapidTable.keys (); e.hasMoreElements ();) {
        Object w = e.nextElement ();
        if (x.equals (_window2cmapidTable.get (w))) _cmapid2windowTable.put (x, w);
      }
    }
  }

  /** Processes a MOM request for the folder with the given id (<code>fid</code>),
    * invoked from the given CMap window
    */
  public void createMomForFolder (ObjectId fid, CMapWnd containerCMap) {
    // Fetches the folder info straight from PrivServer and uses it as both the selected resource
    // and the folder. A failed MOM lookup is swallowed so the request proceeds with a null MOM;
    // any other failure is printed.
    ResourceInfo mom = null;
    ResourceInfo parent = null;
    ResourceInfo selectedResInfo = null;
    ResourceInfo selectedFolderInfo = null;
    boolean createEntries = true;

    try {
      selectedResInfo = PrivServer.getPrivServer().getResourceInfo (fid);
      selectedFolderInfo = selectedResInfo;
      parent = getParentFolderInfo(selectedFolderInfo);
      try {
        mom = getMomInFolder(selectedFolderInfo);
      } catch (Exception e) {}
      new MomControlBlock(this, containerCMap, parent, selectedResInfo, selectedFolderInfo, mom).processMomRequest();
    } catch (Exception xcp) {
      xcp.printStackTrace ();
    }
  }

  /**
   * Dispatches on the container type string: folder-browser window, folder-browser popup or
   * "CMapWnd"; any other type returns without action. Each accepted path ends by passing the
   * container, parent folder, selected resource, folder for the MOM and any existing MOM to a new
   * MomControlBlock. A resource without a parent folder ends early with a dialog.
   */
  protected void FBWndMomMenuItemHandler (MenuItemChosenEvt mice) {
    ResourceInfo mom = null;
    ResourceInfo parent = null;
    ResourceInfo selectedResInfo = null;
    ResourceInfo selectedFolderInfo = null;
    CMapWnd containerCMap = null;
    MomSessionManager.msg ("=======================================================");
    MomSessionManager.msg ("HANDLING THE MOM MENU ITEM...");
    try {
      CoreMenuContainer cmc = mice.menuContainer;
      String cmcType = cmc.getContainerType ();
      CoreWnd container;
      if (cmcType.startsWith ("FolderBrowser")) {
        if (cmcType.endsWith ("BrowserWnd"))
          MomSessionManager.msg ("From a FolderBrowser Window");
        else if (cmcType.endsWith ("BrowserWndPopup"))
          MomSessionManager.msg ("From a FolderBrowser Popup menu");
        else {
          MomSessionManager.msg ("Container Type unknown: "+cmcType);
          return ;     //container type error, do nothing
        }
        // A popup is not itself a window, so both browser cases use the browser window recorded by
        // the last update call.
        container = getFolderBrowserWnd(); //...so we get it instead
        selectedResInfo = getActualResourceInfo (getSelectedResInfo ()); // as stored now, with any MOM made since it was listed

        // The parent is looked up before branching because the folder case and the resource case
        // both need it.
        parent = getParentFolderInfo (selectedResInfo);
        // For a folder, the MOM comes only from that folder's own key; a failed lookup leaves the
        // MOM null.
        if (selectionIsFolder ()) {
          selectedFolderInfo = selectedResInfo;
          MomSessionManager.msg ("A FOLDER WAS SELECTED");
          if (parent==null) MomSessionManager.msg ("No parent resource info for selected folder");
          else MomSessionManager.msg ("Parent folder: ["+parent.getResourceName ()+"]");

          try {   // try to fetch a MOM for the selected folder...
            mom = getMomInFolder(selectedFolderInfo);
          } catch (Exception e) { // ...to no avail, then the MOM is null
          }
        }
        else {
          // no folder selected, a normal resource instead (Cmap, etc)
          MomSessionManager.msg ("RESOURCE ["+selectedResInfo.getResourceName()+"] (not a Folder) was selected");
          // A resource outside any folder cannot get a MOM, so the user is told and nothing else
          // happens.
          if (parent==null) {
            MomSessionManager.msg ("No parent folder for selected resource");
            msgDialog (container, Mom.MOM_TXT, i18n("resource")+" ["+selectedResInfo.getResourceName()+"]"+
                                                              " "+i18n("not_inside_folder")+"\n"+
                                                              i18n("mom_request_not_possible"));
            return; // then no MOM can be created
          }
          MomSessionManager.msg ("Parent folder: [" + parent.getResourceName () + "]");
          // The MOM is searched up the ancestry. If one is found, the target folder becomes the
          // folder holding the MOM, which can be above the immediate parent; otherwise it is the
          // immediate parent. For example, for a map in folder B inside folder A, where only A has
          // a MOM key, A's MOM is used.
          mom = findMomForResource (selectedResInfo);
          if (mom!=null) selectedFolderInfo = getParentFolderInfo(mom);
          else selectedFolderInfo = parent;
        }
      }
      else if (cmcType.equals ("CMapWnd")) {  // If MOM is called from a Cmap
        MomSessionManager.msg ("From a CMap Window");
        // From a concept map, the selected resource is the map shown in the focused component.
        container = (CMapWnd)cmc;
        containerCMap = (CMapWnd)container;
        ResourceInfo containerCMapRI  = containerCMap.getCMapComponentInFocus().getGraphicalConceptMapRef()
                                                                                       .getConceptMapRef()
                                                                                       .getResourceInfoRef();
        selectedResInfo = containerCMapRI;
        MomSessionManager.msg ("A CMAP ["+selectedResInfo.getResourceName()+"] was selected");
        // A failure while finding the parent is taken to mean the map has not been saved yet, so
        // the user is asked to save it first.
        try {
          parent = getParentFolderInfo (selectedResInfo);
        } catch (Exception e) {
          msgDialog (container, Mom.MOM_TXT, i18n("save_map_first"));
          return;
        }
        if (parent == null) {
          MomSessionManager.msg ("No parent folder for selected Cmap");
          msgDialog (container, Mom.MOM_TXT, i18n("resource")+" ["+selectedResInfo.getResourceName()+"]"+
                                                            " "+i18n("not_inside_folder")+"\n"+
                                                            i18n("mom_request_not_possible"));
          return;
        }
        else {
          MomSessionManager.msg ("Parent folder: [" + parent.getResourceName () + "]");
        }
        // This is the same MOM and folder resolution as the browser's resource case.
        mom = findMomForResource(selectedResInfo);
        if (mom!=null) selectedFolderInfo = getParentFolderInfo(mom);
        else selectedFolderInfo = parent;
      }
      else {
        MomSessionManager.msg ("Cannot invoke MOM from container type '"+cmcType+"'");
        return;
      }
      new MomControlBlock (this, container, parent, selectedResInfo, selectedFolderInfo, mom).processMomRequest();
    } catch (Exception xcp) {
      MomSessionManager.msg ("Xcp running FBWndMomMenuItemHandler:");
      xcp.printStackTrace ();
    }
  }

  protected void CMapWndMomMenuItemHandler (MenuItemChosenEvt mice) {
    MomSessionManager.msg ("Running CMapWndMomMenuItemHandler:");
    FBWndMomMenuItemHandler (mice);
  }

  /* ============================ utility methods =============================*/
  /** Performs a GetResourceInfo using the given resource id combo
    * data structure and the resultant ResourceInfo data is returned */
  public ResourceInfo getResourceInfo (
    String titleTxt, String msg, ResIdCombo ricombo) throws Exception {

    // A null combo returns null without making a request; only the combo's three ids and the
    // stored credentials reach the fetcher.
    if (ricombo == null) return null;
    MomSessionManager.msg ("GETTING RESOURCE INFO USING getResourceInfo");
    return _folderFetcher.getResourceInfo (ricombo.sid(), ricombo.fid(), ricombo.rid(), _account, _password, null);
  }

  /** Performs a GetResourceInfo using the cached Server, Folder and
    * Resource ObjectId's found inside the <code>param iresI</code>
    * and the resultant ResourceInfo data is returned */

  /////////// GetResourceInfo: fetches from the apropiate server, folder and resource
  public ResourceInfo getActualResourceInfo (ResourceInfo iresI) throws Exception {
    // Uses the cached server and project ids with the resource id, so the result reflects what is
    // stored rather than what the browser listed. The argument must not be null.
    return _folderFetcher.getResourceInfo (iresI.getCachedServerId(),
                                           iresI.getCachedProjectId(),
                                           iresI.getResourceId(),_account, _password, null);
  }

  /**
   * Returns the entry at index 1 of the ancestry, but only when it is a ResourceInfo whose MIME
   * major type is "x-nlk-project", which is the folder test used throughout this class. Null
   * input, an ancestry shorter than two entries, or a non-folder parent all give null. The MOM-key
   * check below only logs and never changes the result.
   */
  public ResourceInfo getParentFolderInfo (ResourceInfo iresI) throws Exception {
    if (iresI == null) return null;
    ResourceInfo pfo = null; // parent folder resource object

    ResIdCombo icombo = new ResIdCombo (iresI);
    MomSessionManager.msg ("Looking for parent of "+icombo.rid());

    Vector vp = getParentResourceInfos (icombo.sid(), icombo.fid(), icombo.rid());
    MomSessionManager.msg ("Size of vector of parents == "+(vp == null ? 0 : vp.size()));
    if (vp != null && vp.size()>=2) {  // 0 = own; 1 = parent folder; 2 = grandparent, etc
      Object robj = vp.elementAt(1);
      if (!(robj instanceof ResourceInfo)) {
        MomSessionManager.msg ("Parent is an object of class "+robj.getClass()+" (not of ResourceInfo)");
        return null;
      }
      pfo = (ResourceInfo)robj;
      MomSessionManager.msg ("ResId at pos.1 in vector= "+pfo.getResourceId());
      if (!pfo.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project")) {
        MomSessionManager.msg("\n\nParent is "+pfo.getResourceName()+" (not a folder)");
        MomSessionManager.msg("Its mime type is : "+pfo.getResourceMIMETypeRef()+"\n\n");
        return null;
      }
      MomSessionManager.msg ("Parent folder: ["+pfo.getResourceName()+"]");
        Object key = pfo.get("mapOfMapsRef");
        if (key!=null) {
          ResourceReference refKey = (ResourceReference)key;
          MomSessionManager.msg("Has a MOM KEY with ResId == "+refKey.getResourceId());
        }
        else {
          MomSessionManager.msg("No MOM KEY in this parent folder");
        }
      return pfo;
    }
    else MomSessionManager.msg ("No Parent Resource Info");
    return null;
  }

  public Vector getFolderTOC (
    ObjectId sid, ObjectId fid, CoreProgressDialog cpd) throws Exception {

    // This is a plain pass-through that adds the stored credentials and the optional progress
    // dialog.
    return _folderFetcher.getFolderTOC (sid, fid, _account, _password, cpd);
  }

  /* fetches the mom for the folder ReourceInfo passed as parameter
   * (the actual folder you are looking at) */
  public ResourceInfo getMomInFolder (ResourceInfo folderRI) throws Exception {
    // The folder's "mapOfMapsRef" value is a ResourceReference to its MOM. Without that key the
    // result is null; with it, the referenced resource is fetched and returned as is, which can be
    // null. The "momFolderRef" check on the result only logs. The folder info must be current to
    // carry a key added since it was listed.
    if (folderRI == null) return null; // no folder given
    String folderName = folderRI.getResourceName();
    ResourceReference refKey = (ResourceReference)folderRI.get("mapOfMapsRef");
    ResIdCombo icombo = null;
    if (refKey==null) {
      MomSessionManager.msg ("Folder ["+folderName+"] does NOT have a MOM key");
      return null;
    }
    else {
      icombo = new ResIdCombo (refKey);    // mom key
      MomSessionManager.msg ("Folder ["+folderName+"] HAS a MOM key =\n"
                             +icombo.toString());
      MomSessionManager.msg ("Looking up MOM...");
      ResourceInfo momRI = getResourceInfo (Mom.MOM_TXT,
                                            i18n("looking_for_mom_in_folder")+" ["+folderName+"]",
                                            icombo);
      if (momRI != null) {
        MomSessionManager.msg ("Found MOM!!! ");
        refKey = (ResourceReference)momRI.get("momFolderRef");
        if (refKey==null) MomSessionManager.msg("MOM FOUND but this resource info didn't bring the MOM_FOLDER_KEY");
        else MomSessionManager.msg("MOM_FOLDER_KEY = "+refKey.getResourceId());
      }
      else {
        MomSessionManager.msg("\n\nNo MOM???, folder had a MOM KEY though --> DATA INCONSISTENCY\n");
        MomSessionManager.msg("MOM KEY was: \n"+icombo);
      }
      return momRI;
    }
  }

  /**
   * Walks the ancestry from index 1 upward and returns the MOM of the nearest folder that has one.
   * The walk stops with null at the first entry that is not a ResourceInfo or not a folder. It
   * also stops at a folder whose MIME type equals Mom.V3KMODEL that has no MOM or whose lookup
   * fails. For example, with the ancestry [map, B, A, place], where B has no key and A has one,
   * A's MOM is returned.
   */
  public ResourceInfo findMomForResource (ResourceInfo containedItem) throws Exception {
    Vector vp=null;
    ResIdCombo icombo=null;
    if (containedItem == null) return null;
    icombo = new ResIdCombo (containedItem);
    vp = getParentResourceInfos (icombo.sid(), icombo.fid(), icombo.rid());
    if (vp == null) return null;    // malformed resource --> no ancestry
    Object robj = null;
    // Index 0 is the resource itself, so the search starts at its parent.
    for (int i = 1; i < vp.size(); i++) {
      robj = vp.elementAt(i);
      if (!(robj instanceof ResourceInfo)) {
        MomSessionManager.msg ("Parent is an object of class "+robj.getClass()+" (not of ResourceInfo)");
        return null;
      }
      ResourceInfo possibleParentRef = (ResourceInfo)robj;
      if(!possibleParentRef.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project")) {
        MomSessionManager.msg ("Parent is ["+possibleParentRef.getResourceName()+"] (not a folder)");
        return null;
      }
      MomSessionManager.msg ("Parent folder ["+possibleParentRef.getResourceName()+"] ");
      //need to fetch folder and check its MOM key
      try {
        ResourceInfo mom = getMomInFolder (possibleParentRef);
        if (mom != null) return mom;
        else {
          if (possibleParentRef.getResourceMIMETypeRef().equals(Mom.V3KMODEL)) return null;
        }
      } catch (Exception e) {
        if (possibleParentRef.getResourceMIMETypeRef().equals(Mom.V3KMODEL)) return null;
      }
    }
    return null;
  }

  /**
   * A registered window for the MOM's id is reused; otherwise a reader is fetched with an empty
   * view hint and a show event with MOM view hints is posted, and the call waits for the window it
   * opens. A linked resource that is a plain map, not a MOM, is then located inside the MOM.
   * Failures in that locating step are logged separately, so the MOM window stays open.
   */
  protected void openMom (ResourceInfo momRI, ResourceInfo linkedResourceRI) {
    if (momRI==null) return;
    try {
      // reuse the window if this MOM is already open
      CMapWnd cmapWnd = (CMapWnd)_cmapid2windowTable.get(momRI.getResourceId());
      if (cmapWnd==null) {
        // we get a Resource Reader for the MOM
        ResourceReader resRdr = getResourceReader (momRI.getCachedServerId(), momRI.getCachedProjectId(), momRI.getResourceId(), "", null);
        // with the Resource Reader, post an evt to have the wnd shown
        ShowResourceInWnd_ResReaderEvt srwe = new ShowResourceInWnd_ResReaderEvt (_mod);
        srwe.resReader = resRdr;
        srwe.viewHints = Mom.MOM_TXT;
        ResourceWndShownEvt rwse = (ResourceWndShownEvt)synchronize (_core, _mod, srwe, new ResourceWndShownEvt()).getReplyEvent ();
        cmapWnd = (CMapWnd)rwse.resWnd;
      }
      if (linkedResourceRI!=null) {
        if (linkedResourceRI.getResourceMIMETypeRef().equals (Mom.V3CMAP_MT)) {              //This is a CMap resource
          if (linkedResourceRI.get("momFolderRef")==null) {  //This is a RESOURCE-not a MOM!
            try {
              CMapComponent cmapcomp = cmapWnd.getCMapComponentInFocus();

              MomSessionManager.msg ("Obtained gcmap from the ResourceWndShownEvt");

              GraphicalEntity gConRes = findLinkTo (cmapcomp, linkedResourceRI);
              if(gConRes!=null) {
                MomSessionManager.msg ("We found the XY coords!!!. of the resource the MOM was invoked from, " +
                                       "and now we will  post the event to center the viewport on that part" +
                                       " of this CMap");

                Rectangle rect = gConRes.getBounds (cmapcomp.getDrawingContext());
                // The viewport centers on the middle of the entity's bounds; for example, bounds
                // x=100, y=40, width=60, height=20 give the point (130, 50).
                int x = rect.x+(rect.width/2);
                int y = rect.y+(rect.height/2);
                CMapCenterViewPortEvt cmcvpe = new CMapCenterViewPortEvt (_mod, cmapcomp, x, y);
                CMapCenteredViewPortEvt cmcvpre = new CMapCenteredViewPortEvt ();
                // Centering waits for its reply. Deselect-all is posted before select, so only the
                // found entity ends up selected; those two events are posted without waiting.
                cmcvpre = (CMapCenteredViewPortEvt)synchronize (_core, _mod, cmcvpe, cmcvpre).getReplyEvent();
                MomSessionManager.msg ("Centering event posted and reply received");

                // para seleccionar la entidad gráfica en el MOM
                CMapDeselectAllEntitiesEvt cmdaee = new CMapDeselectAllEntitiesEvt (_mod);
                CMapSelectEntityEvt cmcse = new CMapSelectEntityEvt (_mod);
                cmdaee._cmapComp = cmapcomp;
                cmcse._cmapComp = cmapcomp;
                cmcse._ge = gConRes;
                _core.postModuleEvt (cmdaee);
                _core.postModuleEvt (cmcse);
                MomSessionManager.msg ("Deselect and select events posted");
              }
            } catch (Exception ec) {
              MomSessionManager.msg ("Xcp trying to select resource inside the MOM");
              ec.printStackTrace ();
            }
          } //end if linkedResourceRI isn't a MOM
        } // end if linkedResourceRI is a MAP
      } // end if there is a linked resource
    } catch (Exception x) {
      MomSessionManager.msg ("Xcp trying to open Mom");
      x.printStackTrace ();
    }
  }

  /** searches for a graphical concept related to the Resource represented by
    * <code>linkedResourceRI</code> in the concept map represented by
    * <code>cmapComp</code>. If none is found it returns <code>null</code>.
    */
  private GraphicalEntity findLinkTo (CMapComponent cmapComp, ResourceInfo linkedResourceRI) {
    try {
      ObjectId resourceToLink = linkedResourceRI.getResourceId();
      GraphicalConceptMap gcmap = cmapComp.getGraphicalConceptMapRef(); // aquí ya tenemos un cmap gráfico
      ConceptMap cmap = gcmap.getConceptMapRef();     // tenemos el cmap en sí
      boolean resourceSearching = true;
      Concept cIter = null;
      // All three loops test the flag, so the first link whose resource id matches stops every
      // level and leaves cIter on the concept that holds that link. Any exception while walking
      // the map also gives null.
      for (Enumeration e = cmap.getConceptRefs(); (resourceSearching && e.hasMoreElements());) {
        cIter = (Concept)e.nextElement();
        ResourceGroup rgroup = null;
        for (Enumeration f = cIter.getResourceGroupRefs(); (resourceSearching && f.hasMoreElements());) {
          rgroup = (ResourceGroup)f.nextElement();
          ResourceLink rlink = null;
          for (Enumeration g = rgroup.getResourceLinkRefs(); (resourceSearching && g.hasMoreElements());) {
            rlink = (ResourceLink)g.nextElement();
            ResourceReference ref = rlink.getResourceReferenceRef();
            ObjectId candidateId = ref.getResourceId();
            if (candidateId.equals (resourceToLink)) {
              resourceSearching = false;
            }
          }
        }
      }
      // if the resource was found, extract concept's GraphicalEntity
      if (resourceSearching) return null;
      else {
        // The concept's graphical representation is looked up for this graphical map's id.
        return cIter.getGraphicalRepRef (gcmap.getId());
      }
    } catch (Exception x) {
      return null;
    }
  }

  /**
   * Requests the resource and waits for the reply. An exception in the reply, or a resource that
   * is not a ConceptMap, is logged and gives null, as does a reply with neither an exception nor a
   * resource.
   */
  protected ConceptMap loadCMap (ResourceInfo iresI) {
    if (iresI == null) return null;
    try {
      GetResourceEvt gre = new GetResourceEvt (_mod, iresI.getCachedServerId(), iresI.getCachedProjectId(), iresI.getResourceId(), _account, _password, null);
      GetResourceRepEvt reply = (GetResourceRepEvt)synchronize (_core, _mod, gre, new GetResourceRepEvt ()).getReplyEvent();
      if (reply._exception != null) throw reply._exception;
      else if (reply._resource != null) {
        if(reply._resource instanceof ConceptMap) {
          return (ConceptMap)reply._resource;
        }
        else throw new NullPointerException ("MomSessionManager.loadCmap(): reply._resource is not a CMap");
      }
      return null;
    } catch (Exception xcp) {
      MomSessionManager.msg("Xcp trying to load CMap");
      xcp.printStackTrace ();
    }
    return null;
  }

  protected ResourceReader getResourceReader (
      ObjectId sId, ObjectId fId, ObjectId rId, String viewHint, CoreProgressDialog cpd) throws Exception {
                        // returns a GetResourceReaderRepEvt's _resourceReader field

      GetResourceReaderEvt grre = new GetResourceReaderEvt (_mod, sId, fId, rId, viewHint, _account, _password, cpd);

      // The reply's exception is rethrown instead of returning a reader, so callers see the server
      // failure directly.
      GetResourceReaderRepEvt getResRep = (GetResourceReaderRepEvt)
        synchronize (_core, _mod, grre, new GetResourceReaderRepEvt()).getReplyEvent();

      if (getResRep == null)
        throw new NullPointerException ("MomSessionManager.getResourceReader(): getResRep == null!");

      if (getResRep._exception != null)
        throw getResRep._exception;

      return getResRep._resourceReader;
  }

  /**
   * Links the map and the folder both ways, with "momFolderRef" on the map info and "mapOfMapsRef"
   * on the folder info, using ids the map info carries before it is saved. The folder info is
   * saved first, and a failure there throws before the map is saved. The map is then saved as a
   * MOM, and the resource info from the save reply is returned.
   */
  protected ResourceInfo saveMom (
      ResourceInfo mapOfMapsFolderRI, CMapWrapper cmapWrapper, CoreProgressDialog cpd) throws Exception {

    ConceptMap cmap = cmapWrapper.getCMap ();
    ResourceInfo cmapRes = cmap.getResourceInfoRef();
    GraphicalConceptMap gcmap = cmapWrapper.getGraphicalCMap();
    CMapComponent cmapcomp = new CMapComponent(gcmap);
    // This aliases the caller's folder info, so the key put below changes the caller's object too.
    ResourceInfo cmapFolderRI = mapOfMapsFolderRI;          //right now we have the references to the mom and the folder it resides

    // let's extract the KEYS
    ObjectId sidCmap = cmapRes.getCachedServerId();     // the CMap keys
    ObjectId fidCmap = cmapRes.getCachedProjectId();
    ObjectId ridCmap = cmapRes.getResourceId();
    ObjectId sidFolder = cmapFolderRI.getCachedServerId();  // the keys of the folder
    ObjectId fidFolder = cmapFolderRI.getCachedProjectId();
    ObjectId ridFolder = cmapFolderRI.getResourceId();

    boolean isMom=true;

    ResourceReference refMom = new ResourceReference (sidCmap, fidCmap, ridCmap);
    // Both keys are set in memory before any request, so they remain on these objects even if a
    // save below fails.
    cmapRes.put ("momFolderRef", new ResourceReference (sidFolder, fidFolder, ridFolder));

    cmapFolderRI.put("mapOfMapsRef", refMom);

    //SetResourceInfoEvt
    SetResourceInfoEvt sri = new SetResourceInfoEvt(_mod, sidFolder, fidFolder, ridFolder, cmapFolderRI, _account, _password, null);

    SetResourceInfoRepEvt repEvt = (SetResourceInfoRepEvt) synchronize (_core, _mod, sri, new SetResourceInfoRepEvt()).getReplyEvent();

    if (repEvt == null)
      throw new NullPointerException ("MomSessionManager.saveMom():  repEvt==null!");  //this shoudn't happen!!!

    if (repEvt._exception != null) {
    	System.out.println ("MomSessionManager.saveMom(): repEvt contains unhandled exceptions!");
    	throw repEvt._exception;
    }

    // let's check adding those dates
    ExtDate dt = new ExtDate();
    // The same instant is used for both the added and the modified time of the map.
    cmapRes.setTimeResourceAddedRef(dt);
    cmapRes.setTimeResourceModifiedRef(dt);

    // The final true flag marks this save as a MOM.
    SaveResourceEvt smr = new SaveResourceEvt(_mod, sidCmap, fidCmap, cmapRes, _account, _password, cmap, cpd, isMom);

    // Wanna save the MOM
    SaveResourceRepEvt saveResRep = (SaveResourceRepEvt) synchronize (_core, _mod, smr, new SaveResourceRepEvt()).getReplyEvent();

    if (saveResRep == null)
      throw new NullPointerException ("MomSessionManager.saveMom(): saveResRep==null!?");  //shouldn't happen!!!

    if (saveResRep._exception != null)
      throw saveResRep._exception;

    return saveResRep._resourceInfo;
  }

  /**
   * Builds a fresh synchronizer for each call, posting one request and expecting one reply of the
   * given type. Callers read the reply from the returned object through getReplyEvent.
   */
  protected EventSynchronizer synchronize (Core c, Module mod, ModuleEvt rqst, ModuleEvt expectedReply) throws Exception {
    EventSynchronizer evtSync = new EventSynchronizer (c, mod);
    evtSync.reset ();
    evtSync.addEventToPost (rqst);
    evtSync.addExpectedReplyEvent (expectedReply);
    evtSync.setNrExpectedReplies (1);
    evtSync.setTimeout (-1);  //do NOT set a timeout
    evtSync.go (0, 17);
    return evtSync;
  }

  /**
   * Fetches the ancestry without credentials and prints it to standard output; entry 0 is the
   * resource itself, entry 1 its parent, and so on.
   */
  protected Vector getParentResourceInfos (
      ObjectId sId, ObjectId fId, ObjectId rId) throws Exception {

    Vector vp = _folderFetcher.getParentResourceInfos (sId, fId, rId);
    System.out.println ("\n");
    dumpParents (vp, "ORIGINAL");
    return vp;
  }

  /**
   * Prints the size, or -1 for a null vector, then the name of each ResourceInfo, the host name of
   * each PlaceInfo and the class of anything else.
   */
  private void dumpParents (Vector vp, String tag) {
    System.out.println (tag+" vector size == "+((vp==null)?-1:vp.size()));
    if (vp==null) return;
    for (int p = 0; p < vp.size(); p++) {
      Object e = vp.elementAt (p);
      if (e instanceof ResourceInfo) {
        ResourceInfo ri = (ResourceInfo)e;
        System.out.println ("\t ["+p+"] ResrcInfo: "+ri.getResourceName());
      }
      else if (e instanceof PlaceInfo) {
        PlaceInfo pi = (PlaceInfo)e;
        System.out.println ("\t ["+p+"] PlaceInfo: "+pi.getServerInfoRef().getHostName());
      }
      else System.out.println ("\t Unknown class ("+e.getClass()+")");
    }
  }

  /**
   * Shows a single " Ok " button that is also the default choice.
   */
  protected static void msgDialog (CoreWnd actualContainer, String title, String msgText) {
    String[] options = {" Ok "};
    CoreOptionPane.showMessage (actualContainer, title, msgText, options, options[0]);
  }

  /**
   * Looks up the text for the key in the bundle named by _i18n.
   */
  private String i18n (String s) {
    return (_i18n.getstr(s));
  }

  /**
   * Tags each line with this class's prefix and forwards it to the module's logger.
   */
  protected static void msg (String s) {
    MomMod.msg ("(MomSessMgr):\t"+s);
  }
}
