package nlk;

import core.base.Core;
import core.base.CoreWnd;
import edu.cyverix.utils.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

import nlk.resio.PrivServer;
import nlk.serverManager.ServerListManager;
import nlk.util.CMapSettings;
import nlk.util.ServerList;

/**
 * The client: reads its settings from the working directory, starts the server list (the places
 * found by service location, places.txt, the cache or by hand reach nlk.util.ServerList), creates
 * the Core, loads the modules of the module list (nlk/modules.txt) and opens the Views window.
 */
public class CMapApp {
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        File file = new File(System.getProperty("user.dir"), "cmap.properties");
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            settings.load(in);
            in.close();
        }
        ServerListManager.init(new AppSettings(new File(System.getProperty("user.dir")), "cmap.properties"));
        CMapSettings local = new CMapSettings(new File(System.getProperty("user.dir")));
        PrivServer.init(new File(local.getWorkingDirectory()), local);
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
        CoreWnd wnd = core.createWnd("FolderBrowserWnd", false);
        wnd.setSize(400, 600);
        wnd.setVisible(true);
    }
}
