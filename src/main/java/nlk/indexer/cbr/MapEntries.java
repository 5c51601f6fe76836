package nlk.indexer.cbr;

import java.util.Iterator;
import java.util.Vector;

/** The entries of one map: each a Vector of labels (a concept's label). */
public class MapEntries {
    private Vector _entries;

    public MapEntries(Vector entries) {
        _entries = entries;
    }

    public Iterator getEntryIterator() {
        return _entries.iterator();
    }
}
