/*
 * Checks ServerCache in one JVM. Entries saved with persistChange and read back with loadFromFile
 * must come out in a fixed order. A cache file built by hand shows which entries
 * checkExpiredEntries drops. Expiry is seen through a CacheListener that adds the key of each
 * entry it is told about to _expired, which the test reads after the calls return.
 */
package nlk.serverManager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerCacheTest {
  @Rule public TemporaryFolder _dir = new TemporaryFolder();

  private final Vector _expired = new Vector();
  private final CacheListener _listener = new CacheListener() {
    public void entryHasExpired(ServerEntry se) { _expired.add(se.getKey()); }
  };

  /**
   * Server name, the argument after the IP and the port all derive from the port number, so the
   * port alone tells entries apart in the assertions; the ordering test varies status, response
   * time and usage rank, and the location rank is the default.
   */
  static ServerEntry entry(int port, String status, long responseTime, long usageRank) {
    ServerInfo si = new ServerInfo("s" + port, "org", "localhost", "127.0.0.1", port, "id:" + port, null, "cmapV3", new Hashtable());
    return new ServerEntry(si, new SourceInfo(), status, responseTime, usageRank, ServerEntry.DEF_LOCATION_RANK);
  }

  @Test public void savedEntriesComeBackUpFirstThenByUsageThenResponseTime() throws Exception {
    String file = new File(_dir.getRoot(), "cache.xml").getPath();
    ServerCache cache = new ServerCache(file, ServerListManager.CACHE_LIFETIME, _listener);
    cache.cacheServerEntry(entry(1, "down", 10, 9));
    cache.cacheServerEntry(entry(2, "up", 300, 1));
    cache.cacheServerEntry(entry(3, "up", 100, 1));
    cache.cacheServerEntry(entry(4, "up", 900, 5));
    cache.persistChange();

    ServerCache read = new ServerCache(file, ServerListManager.CACHE_LIFETIME, _listener);
    read.loadFromFile();
    Vector keys = new Vector();
    for (Enumeration e = read.getCachedServerEntries("cmapV3"); e.hasMoreElements();) {
      ServerEntry se = (ServerEntry)e.nextElement();
      // A port is recorded bare when its SourceInfo says it came from the cache and with "?"
      // otherwise, so the expected string also asserts that every loaded entry is marked as from
      // the cache.
      keys.add(se.getServerInfoRef().getPortNumber() + (se.getSourceInfoRef().isFromCache() ? "" : "?"));
    }
    // Ports 4, 3 and 2 are up and 1 is down, so 1 comes last. Among the up ones, usage rank 5 puts
    // 4 first. Ports 3 and 2 tie on rank 1, and response time 100 against 300 puts 3 before 2.
    assertEquals("[4, 3, 2, 1]", keys.toString());
    assertEquals(1, read.version());
  }

  @Test public void oldAndUnlocatedEntriesExpireButPreferredOldOnesStay() throws Exception {
    File file = new File(_dir.getRoot(), "cache.xml");
    StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<server-cache>\n<version>1</version>\n");
    // Columns are port, timestamp, isPreferred and lastLocationRank: entries 1 and 2 are stamped
    // at 1 ms, far older than CACHE_LIFETIME, 3 and 4 are stamped now, and only 3 has location
    // rank 0.
    String[][] rows = {{"1", "1", "false", "10"}, {"2", "1", "true", "10"}, {"3", "" + System.currentTimeMillis(), "false", "0"},
                       {"4", "" + System.currentTimeMillis(), "false", "10"}};
    for (int i = 0; i < rows.length; i++)
      xml.append("<server-entry serviceType=\"cmapV3\" ip=\"127.0.0.1\" port=\"" + rows[i][0] + "\" userAdded=\"false\" timestamp=\""
                 + rows[i][1] + "\" >\n<sinfo-attr name=\"isPreferred\">" + rows[i][2]
                 + "</sinfo-attr>\n<entry-attr name=\"lastLocationRank\">" + rows[i][3] + "</entry-attr>\n</server-entry>\n");
    FileOutputStream out = new FileOutputStream(file);
    out.write(xml.append("</server-cache>\n").toString().getBytes("UTF-8"));
    out.close();

    ServerCache cache = new ServerCache(file.getPath(), ServerListManager.CACHE_LIFETIME, _listener);
    cache.loadFromFile();
    cache.checkExpiredEntries("cmapV3");
    java.util.Collections.sort(_expired);
    // 1 is old and not preferred, and 3 is fresh but has location rank 0, so both expire; 2 is old
    // but preferred, and 4 is fresh with rank 10, so both stay. Sorting first makes the check
    // ignore the order in which expiry is reported.
    assertEquals("[127.0.0.1:1, 127.0.0.1:3]", _expired.toString());
  }
}
