/*
 * Holds the paging counters of one site search. Every getter and setter ignores its site argument
 * and uses this object's single set of fields.
 */
package nlk.indexer.search;

/** The paging state of a search of one place's index (its site): callers pass its own site name. */
public class PrivateServerSearchWorker {

    private final String _siteName;
    /**
     * All counters start at 0.
     */
    private int _lastHit, _noPerm, _total, _numHits;
    /**
     * False until the first setTotalHitNumber, and never reset afterwards.
     */
    private boolean _totalSet;

    public PrivateServerSearchWorker(String siteName) {
        _siteName = siteName;
    }

    public String getSiteName() {
        return _siteName;
    }

    public int getLastHitNumber(String site) {
        return _lastHit;
    }

    public int getNoPermNumber(String site) {
        return _noPerm;
    }

    public int getTotalHitNumber(String site) {
        return _total;
    }

    public int getNumHits(String site) {
        return _numHits;
    }

    public boolean getTotalSet(String site) {
        return _totalSet;
    }

    public void setLastHitNumber(String site, int n) {
        _lastHit = n;
    }

    public void setNoPermNumber(String site, int n) {
        _noPerm = n;
    }

    public void setTotalHitNumber(String site, int n) {
        _total = n;
        _totalSet = true;
    }

    /**
     * Adds to the count instead of replacing it: 10 then 5 gives 15.
     */
    public void incNumHits(String site, int n) {
        _numHits += n;
    }
}
