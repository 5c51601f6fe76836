package nlk.serverManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** The entries of one service type, by key. */
public class ServerList extends Hashtable {
  public ServerList(String serviceType) {
  }

  /** A snapshot, so entries may be removed while it is walked. */
  public synchronized Enumeration elements() {
    return new Vector(values()).elements();
  }
}
