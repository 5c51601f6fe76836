package nlk.cmapSrvLoc;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One server of a service type: its registration data, extra attributes (scope, webserverPortNumber,
 * serverStartup, serverConnectionMode, ...) and status ("havent_tried", "trying", "up", "down").
 * Two ServerInfos are equal when they have the same service type and key (registration IP and port).
 */
public class ServerInfo implements Serializable, Cloneable {
  private String _name;
  private String _servOrg;
  private String _hostName;
  private String _regIPAddress;
  private int _port;
  private String _serverId;
  private Vector _services;
  private String _serviceType;
  private Hashtable _attributes;
  private String _validIpAddr;
  private boolean _preferred;
  private String _status = "havent_tried";
  private Object _packageAddress;

  /** The attribute table is kept, not copied. */
  public ServerInfo(String name, String servOrg, String hostName, String regIPAddress, int port,
                    String serverId, Vector services, String serviceType, Hashtable attrs) {
    _name = name;
    _servOrg = servOrg;
    _hostName = hostName;
    _regIPAddress = regIPAddress;
    _port = port;
    _serverId = serverId;
    _services = (services != null) ? services : new Vector();
    _serviceType = serviceType;
    _attributes = (attrs != null) ? attrs : new Hashtable();
  }

  public String getKey() { return _regIPAddress + ":" + _port; }

  public String getServiceType() { return _serviceType; }

  public String getServerId() { return _serverId; }

  public String getServerName() { return _name; }

  public String getServerOrg() { return _servOrg; }

  public String getHostName() { return _hostName; }

  public String getRegIPAddress() { return _regIPAddress; }

  public void setRegIPAddress(String ip) { _regIPAddress = ip; }

  public String getValidIpAddr() { return _validIpAddr; }

  public void setValidIpAddr(String ip) { _validIpAddr = ip; }

  /** The address to connect to: the one that answered, else the registration address. */
  public String getIPAddress() { return (_validIpAddr != null) ? _validIpAddr : _regIPAddress; }

  public int getPortNumber() { return _port; }

  public int getWebserverPortNumber() {
    Object p = get("webserverPortNumber");
    return (p != null) ? Integer.parseInt(p.toString().trim()) : 80;
  }

  public Enumeration getServices() { return _services.elements(); }

  /** A copy of the extra attributes. */
  public Hashtable getAttributes() { return (Hashtable)_attributes.clone(); }

  public Object get(String key) { return _attributes.get(key); }

  public void put(String key, Serializable value) { _attributes.put(key, value); }

  public boolean isPreferred() { return _preferred; }

  public void setPreferred(boolean preferred) { _preferred = preferred; }

  public String getStatus() { return _status; }

  public void setStatus(String status) { _status = status; }

  public Object getPackageAddress() { return _packageAddress; }

  public void setPackageAddress(Object packageAddress) { _packageAddress = packageAddress; }

  public boolean secureModeSupported() { return "true".equals(get("secureMode")); }

  /** The server offers one connection mode, "normal" unless its attribute says otherwise. */
  public boolean connModeSupported(String mode) {
    Object m = get("serverConnectionMode");
    return ((m != null) ? m.toString() : "normal").equals(mode);
  }

  public String getServerStartup() {
    Object s = get("serverStartup");
    return (s != null) ? s.toString() : null;
  }

  /** The server's start in ms from "serverStartup" (a number or a date text); 0 when unknown. */
  public long getDateOfReg() {
    String s = getServerStartup();
    if (s != null) {
      try {
        return Long.parseLong(s);
      } catch (NumberFormatException e) {
        try {
          return Date.parse(s);
        } catch (IllegalArgumentException e2) {
        }
      }
    }
    return 0;
  }

  public ServerInfo getCopy() {
    try {
      ServerInfo c = (ServerInfo)clone();
      c._services = (Vector)_services.clone();
      c._attributes = getAttributes();
      return c;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public boolean equals(Object o) {
    return (o instanceof ServerInfo) && getKey().equals(((ServerInfo)o).getKey())
           && String.valueOf(_serviceType).equals(String.valueOf(((ServerInfo)o)._serviceType));
  }

  public int hashCode() { return getKey().hashCode(); }
}
