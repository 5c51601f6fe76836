package nlk.exception;

/** A request to the cmap editor had a missing or wrong argument. */
public class InvalidParameterXcp extends Exception {
    public InvalidParameterXcp(String msg) {
        super(msg);
    }
}
