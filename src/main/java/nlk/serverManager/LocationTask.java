package nlk.serverManager;

import java.util.Enumeration;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.util.TaskManager;

/**
 * Finds the servers of a type by service location and adds them to the list as found by broadcast;
 * the listed entries that were not found lose location rank (until they expire).
 */
public class LocationTask extends TaskManager.Task {
  private ServerListManager _slm;
  private boolean _location;

  public LocationTask(ServerListManager slm, String serviceType) {
    this(slm, serviceType, true);
  }

  /** With location false, a refresh does no location. */
  public LocationTask(ServerListManager slm, String serviceType, boolean location) {
    super(serviceType);
    _slm = slm;
    _location = location;
  }

  public void run() {
    if (!_location || !_slm.isLocationEnabled())
      return;
    try {
      Vector found = new Vector();
      for (Enumeration e = _slm.getListOfServers(_serviceType); e.hasMoreElements();) {
        SourceInfo si = new SourceInfo();
        si.setFoundViaBroadcast(true);
        ServerEntry se = new ServerEntry((ServerInfo)e.nextElement(), si);
        found.add(se.getKey());
        _slm.addServer(se);
      }
      for (Enumeration e = _slm.getServerEntries(_serviceType); e.hasMoreElements();) {
        ServerEntry se = (ServerEntry)e.nextElement();
        if (!found.contains(se.getKey()) && !se.getSourceInfoRef().isFoundViaUserAdded())
          _slm.updateLastLocationRank(se, false);
      }
    } catch (Exception e) {
      ServerListManager.log("LocationTask:: " + _serviceType + ": " + e);
    }
  }
}
