/*
 * Thrown by MenuHolder when no votes exist for the path given.
 */
package core.exception;

public class InvalidMenuItemXcp extends Exception {
    public InvalidMenuItemXcp(String msg) {
        super(msg);
    }
}
