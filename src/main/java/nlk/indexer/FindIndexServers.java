package nlk.indexer;

import java.util.Enumeration;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.ServerListManager;

/** The index servers the server list knows (service type "indexer"). */
public class FindIndexServers {

    private static final FindIndexServers _instance = new FindIndexServers();

    public static FindIndexServers getInstance() {
        return _instance;
    }

    private Vector list() {
        Vector v = new Vector();
        try {
            for (Enumeration e = ServerListManager.getInstance().getCachedListOfServers("indexer"); e.hasMoreElements();)
                v.add(e.nextElement());
        } catch (Exception e) {
            // no server list in this program: no index server
        }
        return v;
    }

    public Enumeration getIndexServers() {
        return list().elements();
    }

    /** The index server that takes this place's index: the first one listed. */
    public ServerInfo getISForServer(String serverId, String serverIP) {
        return getIndexServer(0);
    }

    public int numIndexServers() {
        return list().size();
    }

    public ServerInfo getIndexServer(int n) {
        Vector v = list();
        return n < v.size() ? (ServerInfo) v.get(n) : null;
    }
}
