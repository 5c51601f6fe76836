/*
 * Keeps, per service type, a Vector of listeners. Every method synchronizes on the instance. A
 * type has an entry only while it has at least one listener, so hasListeners just checks the key.
 */
package nlk.serverManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** The listeners of each service type; the same listener may be added more than once. */
public class ListenerListManager {
  private Hashtable _listeners = new Hashtable();

  public synchronized boolean isRegistered(ServerListener l, String serviceType) {
    Vector v = (Vector)_listeners.get(serviceType);
    return v != null && v.contains(l);
  }

  public synchronized void addServerListener(String serviceType, ServerListener l, long locationPeriod, long statusPeriod) {
    Vector v = (Vector)_listeners.get(serviceType);
    if (v == null)
      _listeners.put(serviceType, v = new Vector());
    // Adding the same listener twice stores two entries.
    v.add(l);
  }

  public synchronized void removeServerListener(String serviceType, ServerListener l) {
    Vector v = (Vector)_listeners.get(serviceType);
    // Removes one occurrence. When the last one goes, the type's entry goes with it.
    if (v != null && v.remove(l) && v.isEmpty())
      _listeners.remove(serviceType);
  }

  public synchronized boolean hasListeners(String serviceType) {
    return _listeners.containsKey(serviceType);
  }

  /** A snapshot, never null. */
  public synchronized Enumeration getListeners(String serviceType) {
    Vector v = (Vector)_listeners.get(serviceType);
    // A copy is returned, so callers can iterate while others add or remove listeners.
    return (v != null) ? new Vector(v).elements() : new Vector().elements();
  }
}
