/*
 * Carries one change of the index as a serializable value. The constructor used decides which one
 * of document, term or master ACL is set, and the other two stay null.
 */
package nlk.indexer;

import java.io.Serializable;
import java.util.Date;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;

/** One change of an index, sent to the index server as a delta: "add" a document, "del" a term, or a new "macl". */
public class IndexChangeDocument implements Serializable {

    private final String _op;
    private final Date _date;
    private Document _doc;
    private Term _term;
    /**
     * How many documents the delete removed; only toString reads it.
     */
    private int _numDeleted;
    private MasterACL _macl;

    public IndexChangeDocument(String op, Document doc, Date date) {
        _op = op;
        _doc = doc;
        _date = date;
    }

    public IndexChangeDocument(String op, Term term, Date date, int numDeleted) {
        _op = op;
        _term = term;
        _date = date;
        _numDeleted = numDeleted;
    }

    public IndexChangeDocument(String op, MasterACL macl, Date date) {
        _op = op;
        _macl = macl;
        _date = date;
    }

    public String getOperation() {
        return _op;
    }

    public Document getDocument() {
        return _doc;
    }

    public Term getTerm() {
        return _term;
    }

    public MasterACL getMACL() {
        return _macl;
    }

    public String toString() {
        // The text depends on which field is set: a term comes first, then a document's rid, and
        // otherwise "macl".
        return _op + " " + (_term != null ? _term + " (" + _numDeleted + ")" : _doc != null ? _doc.get("rid") : "macl")
                + " at " + _date;
    }
}
