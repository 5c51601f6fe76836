/*
 * Loads a list of default servers from a properties file in the working directory the first time
 * it is needed, and answers lookups against it by protocol. Both public methods are synchronized
 * and call checkInited first, so the file is read at most once before any lookup. Each numbered
 * entry is checked, turned into a ServerEntry with createServerInfo, and kept only if its host
 * name resolves within half a second. A missing or unreadable file leaves the lists empty, and the
 * file is not read again later.
 */
package nlk.serverManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;

public class DefaultList {
    
    /**
     * When no server of that protocol was loaded, this returns an empty enumeration rather than
     * null.
     */
    public static synchronized Enumeration getDefaultListOfServers(String forProtocol) {
        checkInited();
        Hashtable defaultServers = (Hashtable) _defaultLists.get(forProtocol);
        return ((defaultServers != null)
                ? defaultServers.elements()
                : new Vector().elements());
    }
    
    /**
     * The key is compared with the getKey() values that putServerEntry used when it stored the
     * entries.
     */
    public static synchronized boolean isDefaultServer(String forProtocol, String key) {
        checkInited();
        Hashtable defaultServers = (Hashtable) _defaultLists.get(forProtocol);
        if (defaultServers != null) {
            return defaultServers.containsKey(key);
        }
        return false;
    }

    /**
     * The flag is set even when the file is absent or yields no entries, so a failed load is never
     * retried.
     */
    private static void checkInited() {
        if (!_inited) {
            createDefaultLists();
            _inited = true;
        }
    }

    private static void createDefaultLists() {
        if (checkFile()) {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(DEFAULT_LIST_FILE)) {
                props.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Gaps in the numbering are allowed until the index passes READ_UPTO_ENTRIES (25). For
            // example, a missing server3 is skipped and server4 is still read, but a missing
            // server26 ends the scan, so server27 and above are ignored.
            for (int index = 0; ; ++index) {
                String serverN = "server" + index;
                String type = props.getProperty(serverN+".type");
                if (type == null) {
                    if (index > READ_UPTO_ENTRIES)
                        break;
                    else
                        continue; // go forth to the next line
                }
                String name = props.getProperty(serverN+".name");
                String host = props.getProperty(serverN+".host");
                if (host == null || host.trim().length() == 0) {
                    System.out.println("Servers must have a hostname (or IP address) to connect to (check "+DEFAULT_LIST_FILE+" for errors).");
                    continue; // go forth to the next line
                }
                // A cmapV3 entry needs a non-blank name. Other types fall back to the host when
                // the name is absent, and the check after trimming also covers a blank name.
                if (type.equals("cmapV3")) {
                    if (name == null || name.trim().length() == 0) {
                        System.out.println("CmapServers must have a name (check "+DEFAULT_LIST_FILE+" for errors).");
                        continue; // go forth to the next line
                    }
                } else {
                    if (name == null)
                        name = host;
                }
                name = name.trim();
                host = host.trim();
                if (name.length() == 0) name = host;
                int port, webserverPort;
                try {
                    // A missing port defaults to 4447 and a missing web server port to 80. A
                    // non-numeric value drops only this entry.
                    port = Integer.parseInt(props.getProperty(serverN+".port", "4447"));
                    webserverPort = Integer.parseInt(props.getProperty(serverN+".webserverport", "80"));
                } catch (Exception e) {
                    e.printStackTrace();
                    continue; // go forth to the next line
                }
                ServerEntry entry = new ServerEntry(createServerInfo(type, name, host, port, webserverPort), new SourceInfo());
                entry.getServerInfoRef().setPreferred(true);
                if (checkServerEntry(entry)) {
                    putServerEntry(entry);
                } else {
                    System.out.println("Default server's hostname can't be resolved: "+entry.getServerInfoRef().getHostName());
                }
            }
        }
    }
    
    /**
     * The name and the host are each passed twice, and every call gets a new ServerId. The web
     * server port is stored as a string property.
     */
    private static ServerInfo createServerInfo(String type, String name, String host, int port, int webserverPort) {
        Hashtable props = new Hashtable();
        props.put("scope", SLMConfig.DEFAULT_PUBLIC_SCOPE);
        props.put("webserverPortNumber", String.valueOf(webserverPort));
        return new ServerInfo(name, name, host, host, port, new ServerId().toString(),
                              new Vector(),
                              type,
                              props);
    }

    /**
     * The table for a service type is created on first use. A later entry with the same key
     * replaces the earlier one.
     */
    private static void putServerEntry(ServerEntry entry) {
        String serviceType = entry.getServiceType();
        Hashtable defaultList = (Hashtable) _defaultLists.get(serviceType);
        if (defaultList == null) {
            defaultList = new Hashtable();
            _defaultLists.put(serviceType, defaultList);
        }
        defaultList.put(entry.getKey(), entry);
    }
    
    /** Resolves a server's host name on its own thread so the lookup can be given a time limit. */
    private static class Resolver extends Thread {
        private ServerEntry serverEntry;
        public Resolver(ServerEntry se) {
            this.serverEntry = se;
        }
        public void run() {
            try {
                InetAddress.getByName(this.serverEntry.getServerInfoRef().getHostName());
                // The flag is guarded by the Resolver's own lock, so the thread calling resolved()
                // sees the value set here.
                synchronized (this) {
                    resolved = true;
                }
            } catch (UnknownHostException uhe) {
            }
        }
        public boolean resolved() {
            synchronized (this) {
                return resolved;
            }
        }
        
        private boolean resolved = false;
    }
    /**
     * An entry is rejected if the lookup fails, is interrupted, or takes longer than 500 ms. In
     * the last case the resolver thread keeps running after the entry is rejected.
     */
    private static boolean checkServerEntry(ServerEntry se) {
        Resolver resolver = new Resolver(se);
        resolver.start();
        try {
            resolver.join(500L);
        } catch (InterruptedException ie) {
        }
        return resolver.resolved();
    }
    /**
     * The path must exist and be a regular file, so a directory with that name is rejected.
     */
    private static boolean checkFile() {
        File fin = new File(DEFAULT_LIST_FILE);
        if (fin.exists() && fin.isFile())
            return true;
        else
            System.out.println("Default list of Places not found (File '"+fin.getAbsolutePath()+"' does not exist).");
        return false;
    }
    
    /**
     * Maps each service type to a Hashtable from entry key to ServerEntry.
     */
    private static final Hashtable _defaultLists = new Hashtable();
    private static final int READ_UPTO_ENTRIES = 25;
    public static final String DEFAULT_LIST_FILE = "places.txt";
    private static boolean _inited = false;
}
