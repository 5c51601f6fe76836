package nlk.indexer;

import org.apache.lucene.search.DefaultSimilarity;

/** The scoring of the cmap index: Lucene's default. */
public class CMapSimilarity extends DefaultSimilarity {
}
