/*
 * Runs the place list end to end across processes. Three nlk.resio.ServerApp places and a
 * ListProbe client start as separate JVMs in folders of one temporary directory, and the test
 * drives the client by writing commands to its stdin. The tests share ports, processes and the
 * client folder through static fields. NAME_ASCENDING runs l1to4, l3 and l4 in that order: l3
 * reads the servercache.xml that l1to4 saved, after place C was stopped there, and l4 writes that
 * file again. Only place A listens on the client's service-location port.
 */
package nlk.serverManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * L1-L4 with three places (nlk.resio.ServerApp processes on loopback): A found by service location,
 * B named in places.txt, C added by hand; the client's list runs in a ListProbe process.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerListJobsTest {
  @ClassRule public static TemporaryFolder _dir = new TemporaryFolder();
  private static Process _a, _b, _c;
  private static int _portA, _portB, _portC;
  private static File _client;

  @BeforeClass public static void startPlaces() throws Exception {
    // Two UDP ports: the client queries slp, and otherSlp keeps B and C out of its reach, so they
    // can only arrive through places.txt or by hand.
    int slp = freeUdpPort(), otherSlp = freeUdpPort();
    _portA = freePort(); _portB = freePort(); _portC = freePort();
    _a = startPlace("A", _portA, slp);
    _b = startPlace("B", _portB, otherSlp);
    _c = startPlace("C", _portC, otherSlp);
    _client = _dir.newFolder("client");
    // slp.wait=3000 has each location query collect replies for 3 s.
    write(new File(_client, "client.properties"), "slp.port=" + slp + "\nslp.wait=3000\nslm.ping.timeouts=2000\n");
    // server1 has no name and points at port 1; the first test expects "CmapServers must have a
    // name" in the client's output.
    write(new File(_client, "places.txt"), "server0.type=cmapV3\nserver0.name=Place B\nserver0.host=localhost\nserver0.port=" + _portB
          + "\nserver1.type=cmapV3\nserver1.host=localhost\nserver1.port=1\n");
    // Each place's output is read up to its ready line and then drained in the background, so that
    // no place blocks on a full output pipe.
    for (Process p : new Process[] {_a, _b, _c})
      waitFor(p, "serving on port");
  }

  @AfterClass public static void stopPlaces() {
    _a.destroy(); _b.destroy(); _c.destroy();
  }

  @Test public void l1to4_placesFoundByLocationByPlacesTxtAndByHandAreListedUpAndADownOneIsSeen() throws Exception {
    Probe client = new Probe(null);
    // A list line holds the status, then B when found by broadcast or U when added by the user,
    // then the name: A comes from location, B from places.txt with neither flag, and C is marked U
    // once added.
    String[] up = {"place " + _portA + " up B- Place A", "place " + _portB + " up -- Place B", "place " + _portC + " up -U Place C"};
    // Before C is added the list must hold exactly A and B, so the size check also shows that the
    // nameless port-1 entry is not listed.
    assertEquals(2, client.listUntil(new String[] {up[0], up[1]}).size());
    client.send("add localhost " + _portC);
    assertEquals(3, client.listUntil(up).size());
    assertTrue(client.output(), client.output().indexOf("CmapServers must have a name") >= 0);

    // C is killed and awaited before "check" so that its status check finds it gone; it must stay
    // listed as down.
    _c.destroy();
    _c.waitFor();
    client.send("check");
    up[2] = "place " + _portC + " down -U Place C";
    assertEquals(3, client.listUntil(up).size());
    // The saved servercache.xml is what l3 and l4 start from.
    client.send("save");
    client.close();
  }

  @Test public void l3_theCacheIsReadBackAtTheNextStart() throws Exception {
    String cache = new String(java.nio.file.Files.readAllBytes(new File(_client, "servercache.xml").toPath()), "UTF-8");
    assertTrue(cache, cache.indexOf("port=\"" + _portC + "\" userAdded=\"true\"") > 0);
    // With -Dlocation.enabled=false the list shows A without the B flag, and C, not running since
    // l1to4, shows havent_tried.
    Probe client = new Probe("-Dlocation.enabled=false");
    assertEquals(3, client.listUntil(new String[] {"place " + _portA + " up -- Place A", "place " + _portB + " up -- Place B",
                                                   "place " + _portC + " havent_tried -U Place C"}).size());
    client.close();
  }

  @Test public void l4_thePlaceUsedMoreRanksFirstInTheCacheAtTheNextStart() throws Exception {
    Probe client = new Probe("-Dlocation.enabled=false");
    client.listUntil(new String[] {"place " + _portA + " up -- Place A", "place " + _portB + " up -- Place B"});
    client.send("use " + _portB + " 3");
    client.send("use " + _portA + " 1");
    client.send("save");
    client.close();
    // Three uses of B against one of A: the cache is read back in this JVM with no listener, and
    // its first cmapV3 entry must be B with usage rank 3.
    ServerCache cache = new ServerCache(new File(_client, "servercache.xml").getPath(), ServerListManager.CACHE_LIFETIME, null);
    cache.loadFromFile();
    ServerEntry first = (ServerEntry)cache.getCachedServerEntries("cmapV3").nextElement();
    assertEquals(_portB, first.getServerInfoRef().getPortNumber());
    assertEquals(3, first.getLastUsageRank());
  }

  static Process startPlace(String name, int port, int slpPort) throws Exception {
    File dir = _dir.newFolder(name);
    write(new File(dir, "server.properties"), "server.port=" + port + "\nslp.port=" + slpPort + "\nserver.name=Place " + name + "\n");
    return java(dir, null, "nlk.resio.ServerApp");
  }

  /**
   * Starts a JVM in dir with the test's class path, taken from surefire.test.class.path when set
   * and java.class.path otherwise; stderr is merged into stdout so one reader sees all output.
   */
  static Process java(File dir, String option, String main) throws Exception {
    List cmd = new Vector();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    if (option != null) cmd.add(option);
    Collections.addAll(cmd, new String[] {"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main});
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
  }

  /**
   * Lines before the awaited text are kept only for the error raised if the process ends without
   * printing it.
   */
  static void waitFor(Process p, String text) throws Exception {
    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
    StringBuffer out = new StringBuffer();
    for (String line = r.readLine(); line != null; line = r.readLine()) {
      if (line.indexOf(text) >= 0) {
        drain(r);
        return;
      }
      out.append(line).append('\n');
    }
    throw new AssertionError("process ended before \"" + text + "\":\n" + out);
  }

  /**
   * Reads and discards the rest of a child's output on a thread of its own, so the child never
   * blocks writing to a full pipe; a read error ends the thread silently.
   */
  static void drain(final BufferedReader r) {
    new Thread() {
      public void run() {
        try {
          while (r.readLine() != null);
        } catch (Exception e) {
        }
      }
    }.start();
  }

  static void write(File f, String text) throws Exception {
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
  }

  /**
   * The system picks a free TCP port for port 0; getLocalPort still reports it after close.
   */
  static int freePort() throws Exception {
    ServerSocket s = new ServerSocket(0);
    s.close();
    return s.getLocalPort();
  }

  static int freeUdpPort() throws Exception {
    DatagramSocket s = new DatagramSocket();
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  /** The ListProbe in the client folder. */
  static class Probe {
    Process _p;
    PrintWriter _in;
    BufferedReader _out;
    StringBuffer _all = new StringBuffer();

    Probe(String option) throws Exception {
      _p = java(_client, option, ListProbe.class.getName());
      _in = new PrintWriter(_p.getOutputStream(), true);
      _out = new BufferedReader(new InputStreamReader(_p.getInputStream()));
    }

    /**
     * Each probe command, "list" or not, ends with an "end" line, so reading up to it keeps
     * replies in step with commands. Every line is kept in _all for output(), and only the "place
     * " lines are returned.
     */
    List send(String command) throws Exception {
      _in.println(command);
      List places = new Vector();
      for (String line = _out.readLine(); !line.equals("end"); line = _out.readLine()) {
        _all.append(line).append('\n');
        if (line.startsWith("place "))
          places.add(line);
      }
      return places;
    }

    /** Lists the places until every expected line is among them (20 s at most). */
    List listUntil(String[] expected) throws Exception {
      List places = send("list");
      // Lists again every 300 ms until all expected lines appear; after 20 s the assertion fails
      // with the last list in its message.
      for (long end = System.currentTimeMillis() + 20000; !places.containsAll(Arrays.asList(expected)); Thread.sleep(300)) {
        assertTrue(places + " lacks " + Arrays.asList(expected), System.currentTimeMillis() < end);
        places = send("list");
      }
      return places;
    }

    String output() { return _all.toString(); }

    /**
     * Closing stdin ends the probe's read loop and it exits; waiting for that keeps the next test
     * from starting a probe in the same folder while this one runs.
     */
    void close() throws Exception {
      _in.close();
      _p.waitFor();
    }
  }
}
