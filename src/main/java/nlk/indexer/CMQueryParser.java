/*
 * Parses user query text into a Lucene Query using "words" as the default field and CMapAnalyzer;
 * unparsable text returns null after its stack trace is printed. A query that names neither words
 * nor cmProp is wrapped so that documents holding cmProp:x are excluded. main parses its first
 * argument and prints the result.
 */
package nlk.indexer;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

    /**
     * Customized QueryParser for CMAP
     */
    public class CMQueryParser {

        public Query parse(String input) {

            QueryParser qp = new QueryParser("words", new CMapAnalyzer());
            Query q = null;
            try
            {
                q = qp.parse(input);

                String qstring = q.toString();
                // Example: "title:foo" mentions neither field and becomes "+title:foo -cmProp:x",
                // while plain "foo" parses to "words:foo" and is left unwrapped.
                if (qstring.indexOf("words:") < 0 && qstring.indexOf("cmProp:") < 0 )
                {
                    
                    // query names neither field: require it and prohibit cmProp
                    BooleanQuery b = new BooleanQuery();
                    b.add(q, BooleanClause.Occur.MUST);
                    b.add(new TermQuery(new Term("cmProp", "x")), BooleanClause.Occur.MUST_NOT);
                    q = b;
                    
                }
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                return null;
            }
            return q;
        }
        public static void main(String args[])
        {
            CMQueryParser qp = new CMQueryParser();
            Query q = qp.parse(args[0]);
            System.out.println("Query is: "+q);
        }
    }
