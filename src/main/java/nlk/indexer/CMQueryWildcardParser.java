package nlk.indexer;

import org.apache.lucene.search.Query;

/** A CMQueryParser that also matches the words that begin with each plain word of the query. */
public class CMQueryWildcardParser extends CMQueryParser {

    public Query parse(String input) {
        return super.parse(input.replaceAll("(^|\\s)([\\p{L}\\p{N}_]+)(?=\\s|$)", "$1$2*"));
    }
}
