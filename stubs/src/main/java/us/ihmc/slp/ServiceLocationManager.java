// Stand-in for us.ihmc.slp.ServiceLocationManager (a service location agent no registry serves).
// Real discovery on this machine: a server registers its services, and its agent answers queries on
// the UDP port "slp.port" (several agents share it); a locator sends its query to the loopback
// broadcast address and to the hosts of "slp.hosts", and collects the replies for "slp.wait" ms.
// Query: "SrvRqst\n<type>\n<scopes>"; reply: "SrvRply\n<type>\n<port>\n" then "<id>=<values>" lines,
// URL-encoded, values joined with ",".
package us.ihmc.slp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import us.ihmc.slp.util.ServiceInfo;
import us.ihmc.slp.util.ServiceInfoAttribute;

public class ServiceLocationManager {
  private static ServiceLocationManager _manager;

  private int _port = 427;
  private String _hosts = "";
  private int _wait = 1000;
  private boolean _online = true;
  /** ServiceInfo of the services registered in this process. */
  private Vector _services = new Vector();
  private DatagramSocket _agentSocket;

  /** The agent of this process; a config (slp.port, slp.hosts, slp.wait) sets it up. */
  public static synchronized ServiceLocationManager getLocator(Properties config) {
    if (_manager == null)
      _manager = new ServiceLocationManager();
    if (config != null) {
      _manager._port = Integer.parseInt(config.getProperty("slp.port", String.valueOf(_manager._port)));
      _manager._hosts = config.getProperty("slp.hosts", _manager._hosts);
      _manager._wait = Integer.parseInt(config.getProperty("slp.wait", String.valueOf(_manager._wait)));
    }
    return _manager;
  }

  public void setOnlineMode(boolean online) {
    _online = online;
  }

  /** Advertises a service of this process; attribute values are Strings, lists joined with ",". */
  public synchronized void register(String serviceType, int port, Hashtable attributes) throws IOException {
    Vector attrs = new Vector();
    for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
      String id = (String)e.nextElement();
      Vector values = new Vector();
      for (StringTokenizer st = new StringTokenizer(attributes.get(id).toString(), ","); st.hasMoreTokens();)
        values.add(st.nextToken());
      attrs.add(new ServiceInfoAttribute(id, values));
    }
    _services.add(new ServiceInfo(null, port, serviceType, attrs));
    if (_agentSocket == null) {
      _agentSocket = new DatagramSocket(null);
      _agentSocket.setReuseAddress(true);
      _agentSocket.bind(new InetSocketAddress(_port));
      Thread t = new Thread("SLP agent") {
        public void run() {
          answerQueries();
        }
      };
      t.setDaemon(true);
      t.start();
    }
  }

  /** Sends a query and collects the replies of every agent reached; nothing while offline. */
  public Vector findServices(String serviceType, Vector scopes) throws IOException {
    Vector found = new Vector();
    if (!_online)
      return found;
    // The request is plain text lines named after SLP's SrvRqst message, with none of the binary
    // header (version, function id, length, transaction id, language tag) that SLP puts on its
    // messages.
    StringBuffer q = new StringBuffer("SrvRqst\n").append(serviceType).append('\n');
    for (int i = 0; scopes != null && i < scopes.size(); i++)
      q.append(i > 0 ? "," : "").append(scopes.get(i));
    byte[] b = q.toString().getBytes("UTF-8");
    DatagramSocket s = new DatagramSocket();
    try {
      s.setBroadcast(true);
      // Where SLP user agents multicast their requests to a group address, this stub sends one
      // broadcast on the loopback network plus one unicast to each slp.hosts entry.
      s.send(new DatagramPacket(b, b.length, loopbackBroadcast(), _port));
      for (StringTokenizer st = new StringTokenizer(_hosts, ", "); st.hasMoreTokens();)
        s.send(new DatagramPacket(b, b.length, InetAddress.getByName(st.nextToken()), _port));
      Vector keys = new Vector();
      long end = System.currentTimeMillis() + _wait;
      for (long left = _wait; left > 0; left = end - System.currentTimeMillis()) {
        DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
        s.setSoTimeout((int)left);
        try {
          s.receive(p);
        } catch (SocketTimeoutException e) {
          break;
        }
        ServiceInfo si = parseReply(new String(p.getData(), 0, p.getLength(), "UTF-8"), p.getAddress().getHostAddress());
        if (si != null && si.getServiceType().equals(serviceType) && !keys.contains(si.getIpAddress() + ":" + si.getPort())) {
          keys.add(si.getIpAddress() + ":" + si.getPort());
          found.add(si);
        }
      }
    } finally {
      s.close();
    }
    return found;
  }

  private void answerQueries() {
    while (true) {
      try {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        _agentSocket.receive(p);
        String[] q = new String(p.getData(), 0, p.getLength(), "UTF-8").split("\n", -1);
        if (q.length != 3 || !q[0].equals("SrvRqst"))
          continue;
        Vector scopes = new Vector();
        for (StringTokenizer st = new StringTokenizer(q[2], ","); st.hasMoreTokens();)
          scopes.add(st.nextToken());
        Vector services;
        synchronized (this) {
          services = (Vector)_services.clone();
        }
        for (Iterator i = services.iterator(); i.hasNext();) {
          ServiceInfo si = (ServiceInfo)i.next();
          if (si.getServiceType().equals(q[1]) && inScope(si, scopes)) {
            byte[] b = toReply(si).getBytes("UTF-8");
            _agentSocket.send(new DatagramPacket(b, b.length, p.getAddress(), p.getPort()));
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private static boolean inScope(ServiceInfo si, Vector scopes) {
    if (scopes.isEmpty())
      return true;
    for (Iterator i = si.getAttributes().iterator(); i.hasNext();) {
      ServiceInfoAttribute a = (ServiceInfoAttribute)i.next();
      if (a.getId().equals("scope")) {
        for (Iterator v = a.getValues().iterator(); v.hasNext();)
          if (scopes.contains(v.next()))
            return true;
        return false;
      }
    }
    return true;
  }

  private static String toReply(ServiceInfo si) throws IOException {
    StringBuffer r = new StringBuffer("SrvRply\n").append(si.getServiceType()).append('\n').append(si.getPort());
    for (Iterator i = si.getAttributes().iterator(); i.hasNext();) {
      ServiceInfoAttribute a = (ServiceInfoAttribute)i.next();
      r.append('\n').append(URLEncoder.encode(a.getId(), "UTF-8")).append('=');
      for (int v = 0; v < a.getValues().size(); v++)
        r.append(v > 0 ? "," : "").append(URLEncoder.encode(a.getValues().get(v).toString(), "UTF-8"));
    }
    return r.toString();
  }

  private static ServiceInfo parseReply(String reply, String ip) throws IOException {
    String[] lines = reply.split("\n");
    if (lines.length < 3 || !lines[0].equals("SrvRply"))
      return null;
    Vector attrs = new Vector();
    for (int i = 3; i < lines.length; i++) {
      int eq = lines[i].indexOf('=');
      Vector values = new Vector();
      for (StringTokenizer st = new StringTokenizer(lines[i].substring(eq + 1), ","); st.hasMoreTokens();)
        values.add(URLDecoder.decode(st.nextToken(), "UTF-8"));
      attrs.add(new ServiceInfoAttribute(URLDecoder.decode(lines[i].substring(0, eq), "UTF-8"), values));
    }
    return new ServiceInfo(ip, Integer.parseInt(lines[2]), lines[1], attrs);
  }

  /** The broadcast address of the loopback network, which reaches every agent on this machine. */
  private static InetAddress loopbackBroadcast() throws IOException {
    InetAddress lo = InetAddress.getLoopbackAddress();
    for (Iterator i = NetworkInterface.getByInetAddress(lo).getInterfaceAddresses().iterator(); i.hasNext();) {
      InterfaceAddress ia = (InterfaceAddress)i.next();
      byte[] b = ia.getAddress().getAddress();
      if (b.length == 4) {
        for (int bit = ia.getNetworkPrefixLength(); bit < 32; bit++)
          b[bit / 8] |= (byte)(0x80 >>> (bit % 8));
        return InetAddress.getByAddress(b);
      }
    }
    return lo;
  }
}
