/*
 * Thrown by Core.register when the handler lacks a matching one-argument public method.
 */
package core.exception;

public class InvalidParameterXcp extends Exception {
    public InvalidParameterXcp(String msg) {
        super(msg);
    }
}
