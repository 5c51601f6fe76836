package nlk.exception;

/** An entity, or its view in a map, was not found. */
public class ItemNotFoundXcp extends Exception {
    public ItemNotFoundXcp(String msg) {
        super(msg);
    }
}
