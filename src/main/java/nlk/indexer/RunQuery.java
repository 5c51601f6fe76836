package nlk.indexer;

import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;

/** Runs a query on the indexes of the places no index server covers, one place at a time. */
public class RunQuery {

    private final String _query;

    public RunQuery(String query, ResultListener listener) {
        _query = query;
    }

    public Vector searchPrivateServers(Vector accountsList, boolean searchAll, Vector privateServers) {
        Vector results = new Vector();
        for (int i = 0; i < privateServers.size(); i++) {
            ServerInfo si = (ServerInfo) privateServers.get(i);
            if (searchAll || "up".equals(si.getStatus()))
                CMQuery.searchServer(si.getServerId(), _query, results);
        }
        return results;
    }
}
