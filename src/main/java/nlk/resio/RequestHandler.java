package nlk.resio;

import core.base.BaseEvt;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;

import java.util.Enumeration;
import java.util.Vector;

import nlk.acl.xml.XmlProfileHelper;
import nlk.base.ObjectId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.CMQueryToken;
import nlk.serverManager.ServerListManager;

/** Sends requests in event form to a place, found by its id in the server list. */
public class RequestHandler {

    /** The accounts the user keeps for that place (with guest). */
    public static Vector getAccountsList(ObjectId server) {
        return XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory()).getPrincipals(server);
    }

    /** Where the place is reached, with its service type, by which the server list ranks the places it is sent to. */
    public static HostConnectionInfo hostOf(ServerInfo si) {
        HostConnectionInfo ret = new HostConnectionInfo(si.getIPAddress(), si.getPortNumber());
        ret.put("serviceType", si.getServiceType());
        return ret;
    }

    public static BaseEvt sendServerRequest(ObjectId dest, String service, BaseEvt req) throws Exception {
        return sendServerRequest(dest, service, req, null);
    }

    /** Sends the request and returns the reply; a cancelled request returns null. */
    public static BaseEvt sendServerRequest(ObjectId dest, String service, BaseEvt req, CMQueryToken token)
            throws Exception {
        ServerInfo si = null;
        for (Enumeration e = ServerListManager.getInstance().getCachedListOfServers("cmapV3"); e.hasMoreElements();) {
            ServerInfo s = (ServerInfo) e.nextElement();
            if (dest.toString().equals(s.getServerId()))
                si = s;
        }
        if (si == null)
            throw new Exception("No place with id " + dest + " in the server list");
        return (BaseEvt) RequestSender.sendServiceRequest(hostOf(si), service, req, token);
    }

    public static void cancelRequest(CMQueryToken token) {
        RequestSender.cancelRequest(token);
    }
}
