/*
 * A query request that also names which page of the allowed hits to return, and optionally a
 * scorer; the shorter constructor passes a null scorer.
 */
package nlk.indexer;

import core.base.Module;

import nlk.base.ObjectId;

/** A query for one page of hits (from lastHitNum, pageSize of them; -1: all), optionally with its scorer. */
public class IndexServiceBoundedReqEvt extends IndexServiceReqEvt {

    /**
     * _lastHitNum is the index of the first hit to return, so the lastHitNum of one reply starts
     * the next page; a _pageSize of -1 means all hits.
     */
    public final int _lastHitNum, _pageSize;
    public final CMDocScore _score;

    public IndexServiceBoundedReqEvt(IndexServiceBoundedReqRepEvt replyPattern, Module source, ObjectId destination,
            String serviceName, String requestName, Object unused, String query, int lastHitNum, int pageSize) {
        this(replyPattern, source, destination, serviceName, requestName, unused, query, lastHitNum, pageSize, null);
    }

    public IndexServiceBoundedReqEvt(IndexServiceBoundedReqRepEvt replyPattern, Module source, ObjectId destination,
            String serviceName, String requestName, Object unused, String query, int lastHitNum, int pageSize,
            CMDocScore score) {
        super(replyPattern, source, destination, serviceName, requestName, unused, query);
        _lastHitNum = lastHitNum;
        _pageSize = pageSize;
        _score = score;
    }
}
