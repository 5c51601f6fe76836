package nlk;

import core.base.Core;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

import nlk.resio.PrivServer;
import nlk.serverManager.ServerListManager;
import nlk.util.CMapSettings;
import nlk.util.ServerList;

/**
 * The client: reads its settings (cmap.properties) from the working directory, opens its own place
 * there ("My Cmaps", a PrivServer in this process), starts the server list (the places found by
 * service location, places.txt, the cache or by hand reach nlk.util.ServerList), creates the Core
 * and loads the modules of the module list (nlk/modules.txt); the folder browser opens the Views window.
 */
public class CMapApp {
    public static void main(String[] args) throws Exception {
        File dir = new File(System.getProperty("user.dir"));
        CMapSettings settings = new CMapSettings(dir);
        PrivServer.init(dir, settings);
        ServerListManager.init(settings);
        final ServerListManager slm = ServerListManager.getInstance();
        slm.addServerListener(ServerListManager.CMAPV3_SERVICE_TYPE, ServerList.getServerList(), 5 * 60000, 60000);
        slm.cacheList(ServerListManager.INDEXER_SERVICE_TYPE, 5 * 60000, 0);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                slm.saveCache();
            }
        });
        Properties wndTypes = new Properties();
        wndTypes.load(CMapApp.class.getResourceAsStream("wndtypes.properties"));
        Core core = new Core(settings, wndTypes, true);
        Vector modules = new Vector();
        BufferedReader list = new BufferedReader(
                new InputStreamReader(CMapApp.class.getResourceAsStream("modules.txt"), "UTF-8"));
        for (String line; (line = list.readLine()) != null;)
            if (line.trim().length() > 0 && !line.startsWith("#"))
                modules.add(line.trim());
        list.close();
        core.loadModules((String[]) modules.toArray(new String[0]));
    }
}
