/*
 * Exercises the rules of ServerListManager in this JVM against one instance set up once in init: a
 * cache file in the temporary folder, a UDP port left free for service location, and 200 for
 * slm.ping.timeouts. Each test puts its servers under a service type of its own, so tests share
 * the manager without seeing each other's entries. listed reads one type's cached list back as
 * sorted ports.
 */
package nlk.serverManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.cyverix.utils.AppSettings;

import java.io.File;
import java.net.DatagramSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** The list's rules, in this JVM, each on a service type of its own that no server offers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerListManagerTest {
  @ClassRule public static TemporaryFolder _dir = new TemporaryFolder();
  private static ServerListManager _slm;

  @BeforeClass public static void init() throws Exception {
    AppSettings settings = new AppSettings(_dir.getRoot(), "none.properties");
    settings.setProperty("slm.cache.file", new File(_dir.getRoot(), "cache.xml").getPath());
    // Binding and closing a datagram socket gives a UDP port number that was free a moment ago.
    DatagramSocket free = new DatagramSocket();
    settings.setProperty("slp.port", String.valueOf(free.getLocalPort()));
    free.close();
    settings.setProperty("slm.ping.timeouts", "200");
    // Start-up is split in two; the "early" server is added between init1 and init2, and
    // anEntryAddedBeforeStageTwoOfInitIsListed expects it in the list.
    ServerListManager.init1(settings);
    _slm = ServerListManager.getInstance();
    _slm.addServer(info("early", 1, null));
    ServerListManager.init2();
  }

  static ServerInfo info(String type, int port, String scope) {
    Hashtable attrs = new Hashtable();
    if (scope != null) attrs.put("scope", scope);
    // Host name is null and the IP is loopback; the scope attribute is set only when a scope is
    // given.
    return new ServerInfo("s" + port, "org", null, "127.0.0.1", port, type + port, null, type, attrs);
  }

  /**
   * An entry passed as a plain ServerInfo counts as user added, which the scope test relies on;
   * this wrapper marks the entry as found by broadcast instead.
   */
  static ServerEntry broadcast(ServerInfo si) {
    SourceInfo src = new SourceInfo();
    src.setFoundViaBroadcast(true);
    return new ServerEntry(si, src);
  }

  /** Waits until the pings that adding an entry starts have ended: no event for half a second. */
  static void quiet(Vector events) throws InterruptedException {
    // n starts at -1, so at least one half-second wait happens; the loop ends once the event count
    // stays unchanged across a wait.
    for (int n = -1; n != events.size(); Thread.sleep(500))
      n = events.size();
  }

  static String listed(String type) {
    Vector v = new Vector();
    for (Enumeration e = _slm.getCachedListOfServers(type); e.hasMoreElements();)
      v.add(Integer.valueOf(((ServerInfo)e.nextElement()).getPortNumber()));
    java.util.Collections.sort(v);
    return v.toString();
  }

  @Test public void listenersAreToldOfAddedUpdatedAndRemovedEntries() throws Exception {
    final Vector events = new Vector();
    ServerListener l = new ServerListener() {
      public void handleServerEvent(ServerEvent e) {
        events.add(e.getType() + ":" + e.getServerEntry().getServerInfoRef().getPortNumber());
      }
    };
    _slm.addServer(info("events", 1, null));
    _slm.addServerListener("events", l, -1, -1);
    _slm.addServer(broadcast(info("events", 2, null)));
    quiet(events);
    assertTrue(_slm.updateServerStatus("events", "127.0.0.1:2", "up"));
    quiet(events);
    _slm.removeServer(info("events", 2, null));
    _slm.removeServerListener("events", l);
    _slm.addServer(info("events", 3, null));
    String seen = events.toString();
    // The first event must be type 1 for port 1, which was added before the listener was
    // registered.
    assertTrue(seen, seen.startsWith("[1:1, "));
    // Taking the types in the order of the test name (1 added, 2 updated, 3 removed), port 2 must
    // be added before any update and updated before it is removed. Port 3, added after the
    // listener left, must yield no event.
    assertTrue(seen, seen.indexOf("1:2") < seen.indexOf("2:2") && seen.lastIndexOf("2:2") < seen.indexOf("3:2")
               && seen.indexOf(":3") < 0);
  }

  @Test public void anEntryAddedBeforeStageTwoOfInitIsListed() {
    assertEquals("[1]", listed("early"));
  }

  @Test public void changingTheScopesRemovesEntriesOutsideThemButNotUserAddedOnes() throws Exception {
    _slm.setScopeList("A,B");
    _slm.addServer(broadcast(info("scopes", 1, "A")));
    _slm.addServer(broadcast(info("scopes", 2, "B")));
    _slm.addServer(broadcast(info("scopes", 3, "A, C")));
    _slm.addServer(broadcast(info("scopes", 4, "C")));
    _slm.addServer(info("scopes", 5, "B"));
    // With scopes A,B the list keeps 1 (A), 2 (B), 3 (A and C, where one match is enough) and the
    // user-added 5; it drops 4 (C only). Narrowing to A drops broadcast entry 2 but keeps 5.
    assertEquals("[1, 2, 3, 5]", listed("scopes"));
    _slm.setScopeList("A");
    assertEquals("[1, 3, 5]", listed("scopes"));
    // Restores the default scopes so that later tests are not filtered.
    _slm.setScopeList(_slm.getDefaultScopeList());
  }

  @Test public void secureModeRemovesAndRejectsInsecureEntries() throws Exception {
    ServerInfo secure = info("secure", 1, null);
    secure.put("secureMode", "true");
    _slm.addServer(secure);
    _slm.addServer(info("secure", 2, null));
    // Secure mode must drop listed entry 2, which has no secureMode=true, turn away broadcast
    // entry 3 and keep 1; the finally block turns it off again for later tests.
    _slm.setSecureMode(true);
    try {
      _slm.addServer(broadcast(info("secure", 3, null)));
      assertEquals("[1]", listed("secure"));
      assertTrue(_slm.getSecureMode());
    } finally {
      _slm.setSecureMode(false);
    }
    assertFalse(_slm.isFoundViaBroadcast(secure));
  }
}
