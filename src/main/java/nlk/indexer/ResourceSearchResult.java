/*
 * Holds one index hit as plain values and answers field lookups by scanning the stored document
 * text, since the fields are not kept apart. getIndexedData and getConceptResources both go
 * through values, which finds every '<field:' occurrence.
 */
package nlk.indexer;

import java.util.Vector;

import javax.swing.ImageIcon;

import nlk.base.MIMEType;

/**
 * One hit of an index: a resource, where it is (sid, pid, rid), its score, and the text of the
 * Lucene document it came from (Document.toString(): "Document<stored/...<name:value> ...>").
 */
public class ResourceSearchResult extends SearchResult {

    private final String _title, _sid, _pid, _rid, _indexedData;
    private final MIMEType _type;
    private final Float _score;

    /**
     * desc and icon are accepted but not kept.
     */
    public ResourceSearchResult(String title, String desc, MIMEType type, String sid, String pid, String rid,
            Float score, ImageIcon icon, String indexedData) {
        _title = title;
        _type = type;
        _sid = sid;
        _pid = pid;
        _rid = rid;
        _score = score;
        _indexedData = indexedData;
    }

    public String getName() {
        return _title;
    }

    public MIMEType getMIMEType() {
        return _type;
    }

    public String getSid() {
        return _sid;
    }

    public String getPid() {
        return _pid;
    }

    public String getRid() {
        return _rid;
    }

    /** The stored values of a field, in order. */
    private Vector values(String field) {
        Vector v = new Vector();
        String key = "<" + field + ":";
        // Each '<field:' occurrence yields one value. In 'Document<stored<server:A>
        // stored<conceptResource:x> stored<conceptResource:y>>', conceptResource gives x, ended by
        // '> ', and then y, which has no '> ' after it and so ends at the final '>>'.
        for (int i = _indexedData.indexOf(key); i >= 0; i = _indexedData.indexOf(key, i + 1)) {
            int start = i + key.length();
            int end = _indexedData.indexOf("> ", start);
            if (end < 0)
                end = _indexedData.lastIndexOf(">>");
            // If neither end marker follows, the value runs to the end of the text.
            v.add(_indexedData.substring(start, end < start ? _indexedData.length() : end));
        }
        return v;
    }

    public String getIndexedData(String field) {
        Vector v = values(field);
        return v.isEmpty() ? null : (String) v.get(0);
    }

    public Vector getConceptResources() {
        return values("conceptResource");
    }

    public String toString() {
        return _title + " (" + _type + ") " + _sid + "/" + _pid + "/" + _rid + " " + _score;
    }
}
