// Stand-in for us.ihmc.slp.util.ServiceInfoAttribute (a service location library no registry serves):
// one attribute of a service: its id and values.
package us.ihmc.slp.util;

import java.util.Vector;

public class ServiceInfoAttribute {
  private String _id;
  private Vector _values;

  public ServiceInfoAttribute(String id, Vector values) {
    _id = id;
    _values = values;
  }

  public String getId() { return _id; }

  public Vector getValues() { return _values; }
}
