package nlk.mom;

import java.util.Vector;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * A Folder Recurser
 *
 *
 **/
public abstract class FolderRecurser
  extends AbstractFolderRecurser
  implements Cancelable
{
  protected ResourceInfo _folinfo = null;
  protected MomSessionManager _session = null;
  protected RecursionProgressDlg _rdlg = null;
  protected RecurserThread _thread = null;
  protected boolean _dlgVis = false;
  protected int _mprogress = 0;
  protected int _cprogress = 0;

  private volatile boolean _cancelled = false;

  private static final String PROCESSING = MomMod.i18n("processing");

/**
 * FolderRecurser constructor, initializes the folder ResourceInfo and the SessionManager
 */
protected FolderRecurser(MomSessionManager session, ResourceInfo folinfo, int mprogress)
{
  // Only the session and the folder are checked; mprogress is passed to the progress dialog
  // unchecked.
  if (session == null || folinfo == null)
    throw new IllegalArgumentException("Null parameter creating FolderRecurser object");

  _session = session;
  _folinfo = folinfo;
  _dlgVis = false;
  _cancelled = false;
  _mprogress = mprogress;
}

protected void returnedFromRecursion() { }


public ResourceInfo getFolderResInfo() { return _folinfo; }

public MomSessionManager getMomSessionMgr() { return _session; }

/**
 * Starts the Folder Recurser
 *
 */
protected synchronized void startRecursion(String display_msg)
{
  msg(display_msg);
  // This object is both the parent that logs messages and the recurser whose recursion runs, so
  // both go through the same instance.
  _thread = new RecurserThread(this, this);
  _dlgVis = true;
  // The dialog must exist before the thread starts, because recurseIntoFolder calls
  // _rdlg.updateProgress with no null check.
  _rdlg = new RecursionProgressDlg(_session.getFolderBrowserWnd(), this, display_msg, true, _mprogress);
  _thread.start();
  // The dialog is shown only after the thread has started, so the recursion is already running
  // while it is visible.
  if (_rdlg != null)
    _rdlg.setVisible(_dlgVis);
}

/**
 * Cancel the Folder Recurser
 *
 */
public synchronized void cancel()
{
  msg("Recursion into folder was cancelled");
  // The walk reads the flag before each entry, so the thread ends after the entry it is visiting,
  // and wasCancelled() reports true to whoever checks after cancel returns.
  _cancelled = true;
  msg("\n\nFolder Recurser Thread has been told to stop!!!\n\n\n");
  done();
}

/**
 * It's all over now. Get rid of the Recursion Dlg.
 *
 */
public void done()
{
  // Called both at the end of the thread and from cancel(). It needs _rdlg, so it works only after
  // startRecursion.
  _dlgVis = false;
  _rdlg.setVisible(false);
  _rdlg.dispose();
}

protected boolean wasCancelled() { return _cancelled; }

//==================================================================
//                          recursion
//==================================================================

static class RecurserThread extends Thread
{
  FolderRecurser _fr;
  private final FolderRecurser _parent;

  public RecurserThread(FolderRecurser parent, FolderRecurser fr)
  {
    _parent = parent;
    _fr = null;

    if (fr == null)
      throw new IllegalArgumentException("Null parameter(s) creating Recurser Thread in Folder Recurser");

    _fr = fr;
  }

  public void run()
  {
    try {
      long start_time = System.currentTimeMillis();
      _parent.msg("Starting folder recursion...");
      _fr.recurseIntoFolder(_fr._folinfo);
      long end_time = System.currentTimeMillis();
      _parent.msg("Recursion into folder took " + (end_time - start_time) / 1000.0 + " secs");
    }
    catch (Exception xcp) {
      _parent.msg("Xcp recursing into folder:");
      xcp.printStackTrace();
    }
    // This runs whether the recursion finished or threw, so the dialog is always closed; after a
    // cancel, cancel() has closed it already (a second dispose from this thread could wait forever).
    _parent.msg("Thread is done");
    if (!_fr.wasCancelled())
      _fr.done();
  }
}


/**
 * Depth-first walk. _cprogress goes up by 1 for each folder whose TOC loads and by 1 for each
 * entry. For example, a root with 3 entries, one of them a subfolder holding 2 entries, gives
 * 1+3+1+2 = 7. After cancel() no further entry is taken, in this folder or in those above it.
 */
private void recurseIntoFolder(ResourceInfo folderinfo) throws Exception
{
  ObjectId _sid = folderinfo.getCachedServerId();
  ObjectId _fid = folderinfo.getResourceId();
  Vector toc = _session.getFolderTOC(_sid, _fid, null);
  // A folder with a null TOC is skipped and adds nothing to the progress count.
  if (toc == null) {
    msg("Null TOC for folder \"" + folderinfo.getResourceName() + "\", fid= " + _fid.toString());
    return;
  }

  _cprogress++;
  int toc_size = toc.size();
  for (int i=0; i < toc_size && !_cancelled; i++) {

    ResourceInfo curres = (ResourceInfo)toc.elementAt(i);
    MIMEType mt = curres.getResourceMIMETypeRef();
    String rname = "\"" + curres.getResourceName() + "\"";
    _rdlg.updateProgress(_cprogress, PROCESSING + " " + curres.getResourceName());

    // Failures are logged and the loop continues, so one bad resource does not stop its siblings.
    try { visitResource(curres); } 
    catch (Exception xcp) {
      msg("Xcp visiting resource " + rname); xcp.printStackTrace();
    }
    _cprogress++;

    // Only entries whose major type is "x-nlk-project" are descended into. mt must not be null.
    if (mt.getMajorType().equals("x-nlk-project")) {
      try { recurseIntoFolder(curres); } 
      catch (Exception xcp) {
        msg("Xcp recursing into folder " + rname); xcp.printStackTrace();
      }
      // This runs after every subfolder, even when that subfolder's recursion threw.
      try { returnedFromRecursion(); }
      catch (Exception xcp) {
        msg("Xcp returning from recursion in folder " + rname); xcp.printStackTrace();
      }
    }
  }
}

//==================================================================
//                             MISC METHODS
//==================================================================

private void msg(String s) { MomMod.msg("(FolderRecurser): " + s); }

protected int getLastProgress() { return _cprogress; }
}


//==================================================================
//                           End of Class
//==================================================================
