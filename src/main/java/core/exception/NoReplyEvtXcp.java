/*
 * A checked exception carrying only its message, with no cause or fields.
 */
package core.exception;

public class NoReplyEvtXcp extends Exception {
    public NoReplyEvtXcp(String msg) {
        super(msg);
    }
}
