package nlk.indexer;

/** The files of an index cannot be read. */
public class IndexCorruptEvt extends Exception {

    public IndexCorruptEvt(String msg, Throwable cause) {
        super(msg, cause);
    }
}
