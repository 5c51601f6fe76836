package nlk.indexer;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.TokenStream;

/**
 * Splits on everything but letters, digits, '-' and '_', and lower-cases: ids (UUIDs) stay one
 * token, and the delimiters of the cmap fields (| , * { } /) break tokens.
 */
public class CMapAnalyzer extends Analyzer {

    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new CharTokenizer(reader) {
            protected boolean isTokenChar(char c) {
                return Character.isLetterOrDigit(c) || c == '-' || c == '_';
            }

            protected char normalize(char c) {
                return Character.toLowerCase(c);
            }
        };
    }
}
