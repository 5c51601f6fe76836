package nlk.wsServer.util;

import edu.cyverix.io.RequestSender;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.ServerListManager;

/**
 * The web-search servers (service type wsServerV2) of the server list, and the request that asks
 * one of them: "ProcessServiceRequest:WebSearch", then a Hashtable (query, wsType, rootWebQuery,
 * encodedCm); the reply is a Vector of {title, url, text} String arrays, the best first.
 */
public class WSServerUtil {
    public static final String SERVICE = "WebSearch";

    /** Starts following the web-search servers found by service location, so a search window has them at hand. */
    public static void init() {
        try {
            ServerListManager.getInstance().cacheList(ServerListManager.WEBSEARCH_SERVICE_TYPE, 5 * 60000, 60000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Vector getServers() throws Exception {
        return new Vector(Collections.list(ServerListManager.getInstance().getCachedListOfServers(ServerListManager.WEBSEARCH_SERVICE_TYPE)));
    }

    public static Vector search(ServerInfo si, String query, String wsType, String rootWebQuery, String encodedCm) throws Exception {
        Hashtable req = new Hashtable();
        req.put("query", query);
        req.put("wsType", wsType);
        req.put("rootWebQuery", rootWebQuery);
        if (encodedCm != null)
            req.put("encodedCm", encodedCm);
        return (Vector) RequestSender.sendServiceRequest(si.getIPAddress(), si.getPortNumber(), SERVICE, req);
    }
}
