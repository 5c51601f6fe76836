/*
 * Thrown by Core with a window type missing from the window-type table.
 */
package core.exception;

public class InvalidWndTypeXcp extends Exception {
    public InvalidWndTypeXcp(String msg) {
        super(msg);
    }
}
