/*
 * Thrown by Core.createWnd when building or initializing a window fails.
 */
package core.exception;

public class WndCreationXcp extends Exception {
    public WndCreationXcp(String msg) {
        super(msg);
    }
}
