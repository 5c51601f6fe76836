// Stand-in for us.ihmc.slp.util.ServiceInfo (a service location library no registry serves):
// one reply to a service location query.
package us.ihmc.slp.util;

import java.util.Vector;

public class ServiceInfo {
  private String _ipAddress;
  private int _port;
  private String _serviceType;
  private Vector _attributes;

  public ServiceInfo(String ipAddress, int port, String serviceType, Vector attributes) {
    _ipAddress = ipAddress;
    _port = port;
    _serviceType = serviceType;
    _attributes = attributes;
  }

  public String getIpAddress() { return _ipAddress; }

  public int getPort() { return _port; }

  public String getServiceType() { return _serviceType; }

  /** ServiceInfoAttribute elements. */
  public Vector getAttributes() { return _attributes; }
}
