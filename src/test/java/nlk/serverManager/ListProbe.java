package nlk.serverManager;

import edu.cyverix.utils.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.PrivServer;
import nlk.resourceManager.ResourceManagerMod;
import nlk.util.CMapSettings;
import nlk.util.ServerList;

/**
 * A client's server list in a process of its own (working directory: places.txt, client.properties,
 * the cache), as the client start sets it up; driven by lines on stdin: "add <host> <port>", "check",
 * "save", "use <port> <n>" (n requests to that place through the resource manager),
 * "list" (one "place <port> <status> <B|-><U|-> <name>" line per place, then "end").
 */
public class ListProbe {
  public static void main(String[] args) throws Exception {
    PrivServer.init(new File("."), new CMapSettings(new File(".")));
    ServerListManager.init(new AppSettings(new File("."), "client.properties"));
    ServerListManager slm = ServerListManager.getInstance();
    slm.addServerListener(ServerListManager.CMAPV3_SERVICE_TYPE, ServerList.getServerList(), 0, 0);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      String[] w = line.split(" ");
      if (w[0].equals("add")) {
        ServerInfo si = new ServerInfo(w[1], w[1], w[1], w[1], Integer.parseInt(w[2]), null, null, "cmapV3", new Hashtable());
        slm.addServer(si);
        slm.checkStatus(si);
      } else if (w[0].equals("check")) {
        for (Enumeration e = ServerList.getServerList().getPlacesList().elements(); e.hasMoreElements();)
          slm.checkStatus((ServerInfo)e.nextElement());
      } else if (w[0].equals("use")) {
        for (Enumeration e = ServerList.getServerList().getPlacesList().elements(); e.hasMoreElements();) {
          ServerInfo si = (ServerInfo)e.nextElement();
          for (int i = 0; si.getPortNumber() == Integer.parseInt(w[1]) && i < Integer.parseInt(w[2]); i++)
            ResourceManagerMod.getPlaceInfo(si, "guest", "guest");
        }
      } else if (w[0].equals("save")) {
        slm.saveCache();
      } else if (w[0].equals("list")) {
        for (Enumeration e = ServerList.getServerList().getPlacesList().elements(); e.hasMoreElements();) {
          ServerInfo si = (ServerInfo)e.nextElement();
          System.out.println("place " + si.getPortNumber() + " " + si.getStatus() + " " + (slm.isFoundViaBroadcast(si) ? "B" : "-")
                             + (slm.isFoundViaUserAdded(si) ? "U" : "-") + " " + si.getServerName());
        }
      }
      System.out.println("end");
    }
    System.exit(0);
  }
}
