package nlk.indexer;

/** A hit of a web search. */
public class WebSearchResult extends SearchResult {
}
