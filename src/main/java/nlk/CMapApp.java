package nlk;

import core.base.Core;
import core.base.CoreWnd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

/**
 * The client: reads its settings from the working directory, creates the Core, loads the modules
 * of the module list (nlk/modules.txt) and opens the Views window.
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
