/*
 * Thrown by Core.post with each failed handler's method name and cause.
 */
package core.exception;

public class EvtHandlersFailedXcp extends Exception {
    public EvtHandlersFailedXcp(String msg) {
        super(msg);
    }
}
