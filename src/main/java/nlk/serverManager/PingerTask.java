package nlk.serverManager;

import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;

import java.net.InetSocketAddress;
import java.net.Socket;

import nlk.cmapSrvLoc.ServerInfo;

/**
 * Checks one server for real: a place (cmapV3) must answer the "Ping" service with its ServerInfo of
 * that type, any other type must accept a connection. One try per timeout; the first answer makes
 * the entry "up" with its response time (and the place's current data), none makes it "down".
 */
public class PingerTask implements Runnable {
  /** The service of a place that answers a ping with the place's ServerInfo. */
  public static final String PING_SERVICE = "Ping";

  private ServerListManager _slm;
  private ServerEntry _se;
  private int[] _timeouts;
  private boolean _refreshing;

  public PingerTask(ServerListManager slm, ServerEntry se, int[] timeouts) {
    _slm = slm;
    _se = se;
    _timeouts = timeouts;
  }

  /** A check asked for by the user: the entry shows "trying" unless it is up. */
  public void setRefreshing(boolean refreshing) {
    _refreshing = refreshing;
  }

  public void go() {
    _slm.executeOnThreadPool(this);
  }

  public void run() {
    String type = _se.getServiceType();
    String key = _se.getKey();
    ServerInfo si = _se.getServerInfoRef();
    if (ServerListManager.SHOW_TRYING_STATUS_ON_PING_TASK)
      _slm.updateServerStatus(type, key, "trying", _refreshing);
    for (int i = 0; i < _timeouts.length; i++) {
      long start = System.currentTimeMillis();
      try {
        ServerInfo current = ping(si, _timeouts[i]);
        long time = System.currentTimeMillis() - start;
        if (current != null) {
          current.setRegIPAddress(si.getRegIPAddress());
          key = _slm.updateServerInfo(type, key, current);
        }
        if (key != null) {
          _slm.updateServerStatus(type, key, "up");
          _slm.updateLastResponseTime(type, key, time);
        }
        return;
      } catch (Exception e) {
        ServerListManager.log("PingerTask:: " + key + " did not answer in " + _timeouts[i] + " ms: " + e);
      }
    }
    _slm.updateServerStatus(type, key, "down");
  }

  private static ServerInfo ping(ServerInfo si, int timeout) throws Exception {
    if (si.getServiceType().equals(ServerListManager.CMAPV3_SERVICE_TYPE)) {
      Object reply = RequestSender.sendServiceRequest(new HostConnectionInfo(si.getIPAddress(), si.getPortNumber()),
                                                      PING_SERVICE, si.getServiceType(), timeout);
      if (!(reply instanceof ServerInfo) || !si.getServiceType().equals(((ServerInfo)reply).getServiceType()))
        throw new Exception("not a server of type " + si.getServiceType() + ": " + reply);
      return (ServerInfo)reply;
    }
    Socket s = new Socket();
    try {
      s.connect(new InetSocketAddress(si.getIPAddress(), si.getPortNumber()), timeout);
    } finally {
      s.close();
    }
    return null;
  }
}
