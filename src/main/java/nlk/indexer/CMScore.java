package nlk.indexer;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;

/** Turns Lucene's score of a hit into the score shown; reset to each hit in turn. */
public abstract class CMScore {

    public abstract void setIndexSearcher(IndexSearcher searcher);

    public abstract void reset(Document doc, String query);

    public abstract float score(float luceneScore);
}
