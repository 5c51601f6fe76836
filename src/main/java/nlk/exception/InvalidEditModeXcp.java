package nlk.exception;

/** The map's edit mode does not allow the request. */
public class InvalidEditModeXcp extends Exception {
    public InvalidEditModeXcp() {
        super("The map's edit mode does not allow this");
    }
}
