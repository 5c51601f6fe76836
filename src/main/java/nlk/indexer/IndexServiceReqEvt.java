/*
 * A query request that carries the query text and a table of named parameters, such as the account
 * list that IndexChangeService reads.
 */
package nlk.indexer;

import core.base.Module;

import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;

/** A query of a place's index, sent to its IndexChangeService; answered by an IndexServiceReqRepEvt. */
public class IndexServiceReqEvt extends ServiceRequestEvt {

    public final String _query;
    private final Hashtable _params = new Hashtable();

    public IndexServiceReqEvt(IndexServiceReqRepEvt replyPattern, Module source, ObjectId destination,
            String serviceName, String requestName, Object unused, String query) {
        super(source, destination, serviceName, requestName);
        _query = query;
    }

    public void put(String key, Object value) {
        // Hashtable takes no null values, so a null value is ignored and any earlier value for the
        // key stays.
        if (value != null)
            _params.put(key, value);
    }

    public Object get(String key) {
        return _params.get(key);
    }
}
