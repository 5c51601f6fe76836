// Stand-in for us.ihmc.slp.util.ServiceLocator (a service location library no registry serves):
// blocking look-up of the services of a type through the agent of this process.
package us.ihmc.slp.util;

import java.util.Enumeration;
import java.util.Vector;

import us.ihmc.slp.ServiceLocationManager;

public class ServiceLocator {

  /** ServiceInfo of every registered service of the type whose scope is in the list. */
  public static Enumeration getListOfServices(String serviceType, Vector scopes) throws Exception {
    return ServiceLocationManager.getLocator(null).findServices(serviceType, scopes).elements();
  }

  /** Any scope. */
  public static Enumeration getListOfServices(String serviceType) throws Exception {
    return getListOfServices(serviceType, null);
  }
}
