package nlk.indexer;

import java.io.Serializable;

/** The base of every search result. */
public class SearchResult implements Serializable {
}
