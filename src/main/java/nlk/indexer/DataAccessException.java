package nlk.indexer;

/** A lock on the index could not be had. */
public class DataAccessException extends Exception {

    public DataAccessException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
