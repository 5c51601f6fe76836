/*
 * advertise builds the place's ServerInfo from the settings, registers it by service location and
 * returns the service that ServerApp registers. Every request to the service gets back that same
 * ServerInfo. A talk-to-service connection gets nothing, since handleRequest does nothing.
 */
package nlk.serverManager;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;
import edu.cyverix.utils.AppSettings;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Hashtable;

import nlk.cmapSrvLoc.ServerInfo;

import us.ihmc.slp.ServiceLocationManager;

/** The service of a place (ServerApp) that answers a PingerTask with the place's ServerInfo. */
public class PingService extends Service {
  private ServerInfo _place;

  private PingService(ServerInfo place) {
    _place = place;
  }

  /**
   * Advertises the place listening on the port by service location, with the settings server.name,
   * server.org, server.hostname, server.scope; returns its ping service.
   */
  public static PingService advertise(AppSettings settings, int port, String serverId) throws IOException {
    // Each setting has a default: the local host name, "Place on " plus the host, an empty
    // organization, and the default public scope.
    String host = settings.getProperty("server.hostname", InetAddress.getLocalHost().getHostName());
    String name = settings.getProperty("server.name", "Place on " + host);
    String org = settings.getProperty("server.org", "");
    Hashtable attrs = new Hashtable();
    attrs.put("scope", settings.getProperty("server.scope", SLMConfig.DEFAULT_PUBLIC_SCOPE));
    // The startup time is in milliseconds, stored as text.
    attrs.put("serverStartup", String.valueOf(System.currentTimeMillis()));
    ServerInfo place = new ServerInfo(name, org, host, null, port, serverId, null, ServerListManager.CMAPV3_SERVICE_TYPE, attrs);
    Hashtable slpAttrs = place.getAttributes();
    // These keys are the ones the location registration carries for the place.
    slpAttrs.put("name", name);
    slpAttrs.put("servOrg", org);
    slpAttrs.put("hostName", host);
    slpAttrs.put("id", serverId);
    try {
      ServiceLocationManager.getLocator(settings).register(ServerListManager.CMAPV3_SERVICE_TYPE, port, slpAttrs);
    } catch (IOException e) {
      // A failed registration is only logged. The service is still returned and answers pings, but
      // the place is not advertised.
      ServerListManager.log("PingService:: the place is not advertised by service location: " + e);
    }
    return new PingService(place);
  }

  public boolean initService() { return true; }

  public Hashtable getAttributes() { return _place.getAttributes(); }

  public void handleRequest(CommHelper commHelper, boolean encryptionOn) {
  }

  /**
   * The request is ignored, and the reply is always the place's ServerInfo.
   */
  public Serializable requestToService(Serializable request, boolean encryptionOn) { return _place; }

  /**
   * ServerApp keys this service under PingerTask.PING_SERVICE.
   */
  public String getServiceName() { return PingerTask.PING_SERVICE; }

  public String getServiceType() { return ServerListManager.CMAPV3_SERVICE_TYPE; }

  public void restartService() {
  }

  public boolean okToStopService() { return true; }
}
