/*
 * Scores a hit by multiplying Lucene's score by 100, so 0.42 shows as 42; the searcher, document
 * and query it is given are ignored, and it keeps no state.
 */
package nlk.indexer;

import java.io.Serializable;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;

/** The plain score: Lucene's own, as a percentage. */
public class CMDocScore extends CMScore implements Serializable {

    public void setIndexSearcher(IndexSearcher searcher) {
    }

    public void reset(Document doc, String query) {
    }

    public float score(float luceneScore) {
        return luceneScore * 100;
    }
}
