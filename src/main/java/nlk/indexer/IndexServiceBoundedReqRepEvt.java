package nlk.indexer;

/** One page of hits, with where it ended, how many hits were denied and how many there are in all. */
public class IndexServiceBoundedReqRepEvt extends IndexServiceReqRepEvt {

    int _lastHitNum, _noPermHits, _totalHitNum;

    public int getLastHitNum() {
        return _lastHitNum;
    }

    public int getNoPermHits() {
        return _noPermHits;
    }

    public int getTotalHitNum() {
        return _totalHitNum;
    }
}
