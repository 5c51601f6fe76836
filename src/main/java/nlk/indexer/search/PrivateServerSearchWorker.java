package nlk.indexer.search;

import java.util.Hashtable;

/** The paging state of a search of the places' indexes, per place (site). */
public class PrivateServerSearchWorker {

    private final String _siteName;
    private final Hashtable _lastHit = new Hashtable(), _noPerm = new Hashtable(), _total = new Hashtable(),
            _numHits = new Hashtable();

    public PrivateServerSearchWorker(String siteName) {
        _siteName = siteName;
    }

    public String getSiteName() {
        return _siteName;
    }

    private static int get(Hashtable h, String site) {
        Integer i = (Integer) h.get(site);
        return i == null ? 0 : i.intValue();
    }

    public int getLastHitNumber(String site) {
        return get(_lastHit, site);
    }

    public int getNoPermNumber(String site) {
        return get(_noPerm, site);
    }

    public int getTotalHitNumber(String site) {
        return get(_total, site);
    }

    public int getNumHits(String site) {
        return get(_numHits, site);
    }

    public boolean getTotalSet(String site) {
        return _total.containsKey(site);
    }

    public void setLastHitNumber(String site, int n) {
        _lastHit.put(site, new Integer(n));
    }

    public void setNoPermNumber(String site, int n) {
        _noPerm.put(site, new Integer(n));
    }

    public void setTotalHitNumber(String site, int n) {
        _total.put(site, new Integer(n));
    }

    public void incNumHits(String site, int n) {
        _numHits.put(site, new Integer(get(_numHits, site) + n));
    }
}
