/*
 * A checked exception carrying only its message, with no cause or fields.
 */
package core.exception;

public class ImageNotFoundXcp extends Exception {
    public ImageNotFoundXcp(String msg) {
        super(msg);
    }
}
