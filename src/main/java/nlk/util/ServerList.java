package nlk.util;

import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.ServerEvent;
import nlk.serverManager.ServerListener;

/**
 * The places the client knows: the ServerInfo of each entry of the cmapV3 server list, which this
 * listener follows once the client has subscribed it (ServerListManager.addServerListener).
 */
public class ServerList implements ServerListener {
  private static final ServerList _serverList = new ServerList();
  private Vector _places = new Vector();

  public static ServerList getServerList() {
    return _serverList;
  }

  /** A copy of the list; the ServerInfos are the server list's own. */
  public synchronized Vector getPlacesList() {
    return new Vector(_places);
  }

  public synchronized void handleServerEvent(ServerEvent e) {
    ServerInfo si = e.getServerEntry().getServerInfoRef();
    int i = _places.indexOf(si);
    if (e.getType() == 3) {
      if (i >= 0) _places.remove(i);
    } else if (i >= 0) {
      _places.set(i, si);
    } else {
      _places.add(si);
    }
  }
}
