package nlk.indexer;

/** A sink for the hits of a query as they come. */
public interface ResultListener {
}
