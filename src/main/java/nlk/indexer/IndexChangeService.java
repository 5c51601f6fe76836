/*
 * Answers the requests that reach a place's server through one shared instance. A Hashtable asking
 * for sendIndex, or a call to indexerFinished, makes CMIndex's index-server sender push the full
 * index and mark it changed, but only when that sender exists. Query requests run CMQuery on the
 * local index: the plain form returns every hit the account list may see, and the bounded forms
 * return one page together with totals and a count of the hits that were withheld. The other
 * Service methods do nothing or return fixed values.
 */
package nlk.indexer;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The service "IndexChangeService" of a place's server: answers queries of the place's index
 * (QueryLocalIndexServerReq, ...Req2 and ...Req3, with the ACL checks of CMQuery) and the index
 * server's request to resend the index (function.name=sendIndex).
 */
public class IndexChangeService extends Service {

    private static final IndexChangeService _instance = new IndexChangeService();

    public static IndexChangeService getIndexChangeService() {
        return _instance;
    }

    /** The index is open or rebuilt: the index server is to get it in full. */
    public void indexerFinished() {
        if (CMIndex._isf != null)
            sendFullIndex();
    }

    private static void sendFullIndex() {
        CMIndex._isf.sendFullIndex();
        CMIndex._isf.setIndexChanged(true);
    }

    public Serializable requestToService(Serializable request, boolean encryptionOn) {
        if (request instanceof Hashtable) {
            // Any Hashtable gets "ok", whether or not an index was sent.
            if ("sendIndex".equals(((Hashtable) request).get("function.name")) && CMIndex._isf != null)
                sendFullIndex();
            return "ok";
        }
        if (!(request instanceof IndexServiceReqEvt))
            return new IllegalArgumentException("Unknown request " + request);
        IndexServiceReqEvt req = (IndexServiceReqEvt) request;
        Vector accounts = (Vector) req.get("accountlist");
        String function = req.getServiceFunction();
        if (function.equals("QueryLocalIndexServerReq")) {
            IndexServiceReqRepEvt rep = new IndexServiceReqRepEvt();
            rep._hits = CMQuery.submitLocal(req._query, null, -1, accounts, null);
            return rep;
        }
        if (function.equals("QueryLocalIndexServerReq2") || function.equals("QueryLocalIndexServerReq3")) {
            IndexServiceBoundedReqEvt breq = (IndexServiceBoundedReqEvt) req;
            // The query runs twice: once without accounts, to count all hits, and once with the
            // accounts and the request's scorer, to get the hits this caller may see.
            Vector all = CMQuery.submitLocalXML(req._query, null, -1, null, null);
            Vector allowed = CMQuery.submitLocalXML(req._query, null, -1, accounts, breq._score);
            IndexServiceBoundedReqRepEvt rep = new IndexServiceBoundedReqRepEvt();
            // If either run gives null, the reply is empty and all its counts are zero.
            if (all == null || allowed == null)
                return rep;
            // With 25 allowed hits, lastHitNum 20 and pageSize 10, the page runs from 20 to 25,
            // and pageSize -1 takes everything to the end. from is clamped, so a start past the
            // end gives an empty page.
            int from = Math.min(breq._lastHitNum, allowed.size());
            int to = breq._pageSize < 0 ? allowed.size() : Math.min(allowed.size(), from + breq._pageSize);
            rep._hits = new Vector(allowed.subList(from, to));
            rep._lastHitNum = to;
            rep._totalHitNum = all.size();
            rep._noPermHits = all.size() - allowed.size();
            return rep;
        }
        return new IllegalArgumentException("Unknown function " + function);
    }

    public boolean initService() {
        return true;
    }

    public Hashtable getAttributes() {
        return new Hashtable();
    }

    public void handleRequest(CommHelper commHelper, boolean encryptionOn) {
    }

    public String getServiceName() {
        return "IndexChangeService";
    }

    public String getServiceType() {
        return "IndexChangeService";
    }

    public void restartService() {
    }

    public boolean okToStopService() {
        return true;
    }
}
