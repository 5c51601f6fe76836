/*
 * Reads the labels of a place's maps from the Lucene index at a given path: get builds one entry
 * per concept of one map, and dump writes every concept, linking phrase and proposition of all
 * maps to three writers. Each call opens its own IndexReader and closes it in finally, and both
 * pull labels out of field text with the shared pipe pattern.
 */
package nlk.indexer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nlk.indexer.cbr.MapEntries;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;

/**
 * The concepts, linking phrases and propositions of the maps of one place's index, read from its
 * fields idConcepts, idPhrases and out (labels between pipes, "|label|id").
 */
public class EntryManager {
    /**
     * find resumes after the closing pipe, so in "|a|x|b|y" the first match takes "|a|", the
     * search goes on at x and the next takes "|b|": the labels are a and b, and the ids between
     * them are skipped.
     */
    private static final Pattern LABEL = Pattern.compile("\\|([^|]*)\\|");
    private String _indexPath;

    public EntryManager(String indexPath) {
        _indexPath = indexPath;
    }

    /**
     * A null field yields an empty vector rather than failing.
     */
    private static Vector labels(String field) {
        Vector v = new Vector();
        for (Matcher m = LABEL.matcher(field == null ? "" : field); m.find();)
            v.add(m.group(1));
        return v;
    }

    /** The concepts of the map whose rid is the key less ".dat": one entry per concept. */
    public MapEntries get(String key) {
        // Drops the last four characters, the ".dat" suffix, so "abc.dat" gives rid "abc"; a key
        // shorter than four characters throws.
        String rid = key.substring(0, key.length() - 4);
        try {
            IndexReader ir = IndexReader.open(_indexPath);
            try {
                TermDocs td = ir.termDocs(new Term("rid", rid));
                // No document has this rid, so the result is null; otherwise only the first
                // matching document is read.
                if (!td.next())
                    return null;
                Vector labels = labels(ir.document(td.doc()).get("idConcepts")), entries = new Vector();
                for (int i = 0; i < labels.size(); i++) {
                    Vector entry = new Vector();
                    entry.add(labels.get(i));
                    entries.add(entry);
                }
                return new MapEntries(entries);
            } finally {
                ir.close();
            }
        } catch (IOException e) {
            // A read failure is printed and gives null, the same result as an unknown rid.
            System.out.println("EntryManager: cannot read " + _indexPath + ": " + e);
            return null;
        }
    }

    /**
     * Writes the labels of one out value on one line, separated by spaces.
     */
    private static void write(BufferedWriter w, Vector labels) throws IOException {
        for (int i = 0; i < labels.size(); i++)
            w.write((i > 0 ? " " : "") + labels.get(i));
        w.newLine();
    }

    /** One line per concept, linking phrase and proposition (source, phrase if any, target). */
    public void dump(BufferedWriter concepts, BufferedWriter links, BufferedWriter props) throws IOException {
        IndexReader ir = IndexReader.open(_indexPath);
        try {
            for (int i = 0; i < ir.maxDoc(); i++) {
                if (ir.isDeleted(i))
                    continue;
                Document d = ir.document(i);
                // Documents that have a cmProp field add no labels.
                if (d.get("cmProp") != null)
                    continue;
                Vector v = labels(d.get("idConcepts"));
                for (int j = 0; j < v.size(); j++)
                    concepts.write(v.get(j) + "\n");
                v = labels(d.get("idPhrases"));
                for (int j = 0; j < v.size(); j++)
                    links.write(v.get(j) + "\n");
                String[] out = d.getValues("out");
                for (int j = 0; out != null && j < out.length; j++)
                    write(props, labels(out[j]));
            }
        } finally {
            ir.close();
        }
    }
}
