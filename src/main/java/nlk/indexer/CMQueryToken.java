package nlk.indexer;

import edu.cyverix.io.RequestToken;

/** The handle by which a query sent to a place can be cancelled (CMQuery.cancelQuery). */
public class CMQueryToken extends RequestToken {
}
