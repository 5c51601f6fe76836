package nlk.indexer;

/** A hit of a case-based (concept entry) search. */
public class CBRSearchResult extends SearchResult {
}
