package nlk.serverManager;

import java.util.Enumeration;

import nlk.serverManager.util.TaskManager;

/** Pings the entries of a type that the list pings (cmapV3: the preferred ones). */
public class StatusTask extends TaskManager.Task {
  private ServerListManager _slm;
  private boolean _refreshing;

  /** refreshing: the check was asked for, so the entries show "trying" meanwhile. */
  public StatusTask(ServerListManager slm, String serviceType, boolean refreshing) {
    super(serviceType);
    _slm = slm;
    _refreshing = refreshing;
  }

  public void run() {
    for (Enumeration e = _slm.getServerEntries(_serviceType); e.hasMoreElements();) {
      ServerEntry se = (ServerEntry)e.nextElement();
      if (_slm.checkPing(se)) {
        PingerTask pt = PingerTaskFactory.createPingerTask(_slm, se, _slm.getTimeoutArray());
        pt.setRefreshing(_refreshing);
        pt.go();
      }
    }
  }
}
