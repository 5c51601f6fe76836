package nlk.mom;

import core.base.CoreWnd;
import core.util.CoreOptionPane;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.i18nWrapper;

/**
 * Class Mom Control Block
 *
 *
 **/
public class MomControlBlock implements Cancelable
{
  private i18nWrapper _i18n = new i18nWrapper("nlk.mom.encodings.MomControlBlock");

  private MomSessionManager _session = null;
  private CoreWnd _reqwnd = null;
  private ResourceInfo _resfolinfo = null;
  private ResourceInfo _resinfo = null;
  private ResourceInfo _momfolinfo = null;
  private ResourceInfo _mominfo = null;
  private String _dlgtitle = null;
  private CMapWrapper _momWrapper = null;

  private RecursionProgressDlg _saveDlg = null;
  private boolean _dlgVis = false;
  
/**
 * Default Constructor.  This class encapsulates the status and information
 * about a Mom Request process.  Without an existing Mom the folder is
 * checked and a new Mom is created; with an existing Mom it is checked
 * for changes and either rebuilt or opened.
 * 
 * @param    session  the MomSessionManager (required)
 * @param    reqwnd   the window requesting this MomControlBlock (required)
 * @param    resfolinfo the folder ResInfo the MomControlBlock is working-in
 * @param    resinfo  the particular ResourceInfo being requested (required)
 * @param    momfolinfo the MOM Folder of the Map of Cmaps we are making (required)
 * @param    mominfo  the ResourceInfo of the existing MOM or the saved MOM (optional)
 */
public MomControlBlock(
  MomSessionManager session,
  CoreWnd reqwnd,
  ResourceInfo resfolinfo,
  ResourceInfo resinfo,
  ResourceInfo momfolinfo,
  ResourceInfo mominfo)
{
  // resfolinfo and mominfo may be null. A null mominfo selects the path that creates a new Mom.
  if (session == null || reqwnd == null || resinfo == null || momfolinfo == null)
    throw new IllegalArgumentException("Null parameter creating MomControlBlock");

  _session = session;
  _reqwnd = reqwnd;
  _resfolinfo = resfolinfo;
  _resinfo = resinfo;
  _momfolinfo = momfolinfo;
  _mominfo = mominfo;
  // The title is built from _momfolinfo, which is one reason it is required.
  _dlgtitle = i18n("mom_for_res") + " \"" + _momfolinfo.getResourceName() + "\"";

  showValues("Creating MomControlBlock:");
  
}


//==================================================================
//                          Objects Access
//==================================================================

public MomSessionManager getSession() { return _session; }

public CoreWnd getRequestingWindow() { return _reqwnd; }

public ResourceInfo getResResInfo() { return _resinfo; }

public ResourceInfo getMomFolInfo() { return _momfolinfo; }

public ResourceInfo getMomResInfo() { return _mominfo; }



//==================================================================
//                             Misc Methods
//==================================================================

private String i18n(String key)   {return _i18n.getstr(key);}

  //========================================================
  //                      Processing Requests
  //========================================================
protected void processMomRequest() throws Exception
{
  msg("Processing Mom Request");

  // Without a Mom the folder is counted and a new Mom is built. With one, it is checked for
  // changes and then rebuilt or opened.
  if ( _mominfo == null)
    orphanFolderLogic();  // no Mom
  else
    momInFolderLogic();
}	
//=======================================================

private void orphanFolderLogic() throws Exception
{
  msg("Running orphanFolderLogic()");
  String _resname = _momfolinfo.getResourceName();
  ResourceInfo existing_mom = null;

  // A failed lookup is treated the same as finding no Mom among the ancestors.
  try { existing_mom = _session.findMomForResource(_momfolinfo); } 
  catch (Exception ignored) { }
  
  // Map of Maps reference is looked up but not used yet
  String addtomapofmaps = "";
  Object mapofmapsref = _momfolinfo.get("mapOfMapsRef");
  if (mapofmapsref != null) {
  }

  // Folder already has an existing Mom among its ancestors
  // and User wants to create a Mom of its own 
  // User has the choice of opening the ancestor mom instead
  int user_response = -1;
  if (existing_mom != null) {
    String ancestor_name = _session.getParentFolderInfo(existing_mom).getResourceName();
    String options[] = {" " + i18n("yes") + " ",
                        " " + i18n("no") + " "};

    String dlgmsg = i18n("ancestor_of") + " \"" + _resname + "\", \n"
                  + i18n("folder")   + " \"" + ancestor_name + "\", \n" 
                  + i18n("already_has_mom") + ".\n\n" 
                  + i18n("confirm_mom_crea_for") + "  \"" + _resname + "\" ?  \n\n";
    // The default option is No (index 1). Any response other than 0 opens the ancestor's Mom
    // instead of creating a new one.
    user_response = CoreOptionPane.showMessage(_reqwnd, _dlgtitle, dlgmsg, options, options[1]);
    if (user_response != 0) {
      // This is the only path that opens a Mom with _checkMomAfterOpening set to true; every other
      // open resets it to false.
      _session._checkMomAfterOpening = true;
      _session.openMom(existing_mom, _resinfo);
      return;
    }
  }

  // recursion: get table of subfolder ids, counts of other resources
  RecurserResCounter resRecurser = new RecurserResCounter(
     _session, _momfolinfo);
  // Counts are read only when the counting recursion was not cancelled.
  if (resRecurser.wasCancelled())
    return;

  int num_maps = resRecurser.getNumCMaps();
  int num_folders = resRecurser.getNumSubfolders();
  int num_other = resRecurser.getNumOther();

  String resource_count_data = i18n("summary_of") + "  \"" + _resname + "\" :  \n\n"
                             + "   " + i18n("cmaps") + " = " + num_maps + "\n"
                             + "   " + i18n("sfols") + " = " + num_folders + "\n\n";

  // CASE: There are no cmaps in the folder. 
  // We're not making a Mom; return
  if (num_maps + num_other == 0) {
    String no_maps_msg = addtomapofmaps
                       + resource_count_data
                       + i18n("no_resources_for") 
                       + " \"" + _resname + "\"" 
                       + "\n\n";
    MomSessionManager.msgDialog(_reqwnd, _dlgtitle, no_maps_msg);
    return;
  }

  // At this part in the logic we are going to really create a mom
  String confirmation_message = addtomapofmaps
                              + resource_count_data
                              + i18n(addtomapofmaps.equals("") 
                                ? "please_confirm" 
                                : "please_confirm_new") 
                              + " :  \n\n";

  // OPTIONS
  String[] options = 
  {
    i18n("yes"),
    i18n("no"),
  };

  int user_choice = 0;           // for now, assume is Yes

  // respond to no
  if (user_choice != 0)
    return;

  msg("Green light for MOM Creation!!!");
  msg("About to create Mom");
  // A null id and name mean a new Mom. lastprogress lets the creator's progress continue from the
  // count reached by the counter.
  buildMom(null, null, resRecurser.getTableOfSubfolderIds(), resRecurser.getLastProgress());
}


//======================================================================

private void momInFolderLogic() throws Exception
{
  String _resname = _momfolinfo.getResourceName();
  String _tempname = _resinfo.getResourceName();
  msg("Running momInFolderLogic() for:" 
      + "\n\tFolder   [" + _resname + "]"             
      + (_resinfo == _momfolinfo ? "" : "\n\tResource [" + _tempname + "]"));

  // recursion: build a Table of Subfolder Ids
  RecurserMomChecker momRecurser = new RecurserMomChecker(
    _session,
    _mominfo,       // existing mom info
    _momfolinfo);   // folder info

  if (momRecurser.wasCancelled())
    return;
    
  Vector changes_vector = momRecurser.getChanges();
  // Any change leads to the rebuild dialog. With no changes the existing Mom is opened directly.
  if (changes_vector.size() > 0) {

    String dbg_msg = 
        "\n"
      + "\n===== Changes after Mom was created: ====="
      + "\n" + changes_vector
      + "\n==================";
    msg(dbg_msg);

    // bring Dlg to show what has been modified 
    // since then, and ask about rebuilding the Mom
    MomChangesDlg chg_dlg = (_reqwnd != null ? 
      new MomChangesDlg(_reqwnd,   
                        _momfolinfo.getResourceName(),
                        RecurserMomChecker.readableExtDate(_mominfo.getTimeResourceAddedRef()),
                        changes_vector) :
      new MomChangesDlg(_session.getFolderBrowserWnd(),
                        _momfolinfo.getResourceName(),
                        RecurserMomChecker.readableExtDate(_mominfo.getTimeResourceAddedRef()),
                        changes_vector));
    // The dialog is modal, so rebuildMom() is read only after the user has answered.
    chg_dlg.setVisible(true);
    // put up Progress Dlg, Create Mom
    if (chg_dlg.rebuildMom()) {         // responded "Yes"
      // The existing Mom's id and name are passed, unlike the nulls passed when creating a new
      // one.
      buildMom(_mominfo.getResourceId(), 
               _mominfo.getResourceName(), 
               momRecurser.getTableOfSubfolderIds(), 
               momRecurser.getLastProgress());
    } else {                                      // responded "No"
      _session._checkMomAfterOpening = false;  // reset
      _session.openMom(_mominfo, _resinfo);
    }
  } else {
    msg("\n\n  NO CHANGES have occurred that would trigger the automatic MOM reconstruction\n");
    // open Mom WITHOUT cross-checking anything 
    _session._checkMomAfterOpening = false;  // reset
    _session.openMom(_mominfo, _resinfo);
  }
}


//======================================================================

private void buildMom(
  ObjectId momid, 
  String momname, 
  Hashtable tableofsubfids, 
  int lastprogress) throws Exception
{
  //1.)  Build Mom
  RecurserMomCreator momRecurser = new RecurserMomCreator(
    _session,
    _momfolinfo, 
    tableofsubfids, 
    momid, 
    momname, 
    lastprogress);

  if (momRecurser.wasCancelled())
    return;
  _momWrapper = momRecurser.getMOMWrapper();
  showValues("MomControlBlock values right before saving Mom");
  
  // When the built map has no concepts, a message is shown and nothing is saved or opened.
  if (_momWrapper.getCMap().getNumConcepts() == 0) {
    msg("\n\n  No Cmaps to to include in the Map of Cmaps\n");
    String temp = i18n("no_cmaps_for_mom")
                + "  \"" + _momfolinfo.getResourceName() + "\"\n";
    MomSessionManager.msgDialog(_reqwnd, i18n("mom_message"), temp);
    return;
  }

  // Saving runs on its own thread. done() closes the save dialog whether the save succeeds or
  // throws.
  SaverThread saver_thread = new SaverThread(this, this); 
  _dlgVis = true;
  saver_thread.start();
  if (_saveDlg != null)
    _saveDlg.setVisible(_dlgVis);
}

//==================================================================
//                             MISC METHODS
//==================================================================

private static void msg (String s) {
  MomMod.msg("(MomCtrlBlock):\t" + s);
}


protected void save() throws Exception
{
  long start_time = System.currentTimeMillis();
  // _mominfo is replaced by the saved Mom's info, and that is what gets opened next.
  _mominfo = _session.saveMom(_momfolinfo, _momWrapper, null); 
  msg("MOM successfully created and saved");
  msg("IDs of the MOM = \n" + (new ResIdCombo(_mominfo)).toString());
  // let's open it again!
  msg("Now Opening the MOM...");
  // A freshly saved Mom is opened without checking it again.
  _session._checkMomAfterOpening = false;  // reset
  _session.openMom(_mominfo, _resinfo);
  long end_time = System.currentTimeMillis();
  msg("\n\tSaving and Opening the MOM took " + (end_time - start_time) / 1000.0 + " secs");
}


//============================================
//             cancel/recursion things
//============================================

/**
 * Cancels the MomCtrlBlock by closing the save dialog
 */
public synchronized void cancel()
{
  // This only closes the save dialog; unlike FolderRecurser.cancel, it does not stop the saver
  // thread.
  done();
}

/**
 * It's all over now. Get rid of the Recursion Dlg.
 *
 *
 */
public void done()
{
  _dlgVis = false;
  // The null check lets done() run when no save dialog was created.
  if (_saveDlg != null) {
    _saveDlg.setVisible(false);
    _saveDlg.dispose();
  }
}

/** helpers */
static class SaverThread extends Thread
{
  MomControlBlock _mcb;

  public SaverThread(MomControlBlock parent, MomControlBlock mcb)
  {
    _mcb = null;
    if (mcb == null)
      throw new IllegalArgumentException("Null parameter(s) creating Saver Thread in MomControlBlock");
    _mcb = mcb;
  }

  public void run()
  {
    try { _mcb.save(); } 
    catch (Exception xcp) {
      msg("Xcp in SaverThread trying to save Mom:");
      xcp.printStackTrace();
    }
    msg("Thread is done");
    _mcb.done();
  }
}

// debug print
public void showValues(String s)
{
  System.out.println();
  msg ("_____________________________________________________");
  msg (s);
  
  // Each value is tested for null, since resfolinfo and mominfo are allowed to be null.
  msg ("\n_resinfo    =\n" + ((_resinfo == null) ? "null" : (new ResIdCombo(_resinfo)).toString()));
  msg ("\n_momfolinfo =\n" + ((_momfolinfo == null) ? "null" : (new ResIdCombo(_momfolinfo)).toString()));
  msg ("\n_mominfo    =\n" + ((_mominfo == null) ? "null" : (new ResIdCombo(_mominfo)).toString()));
  
  msg ("_____________________________________________________\n");
}

 
}


//==================================================================
//                           End of Class
//==================================================================
