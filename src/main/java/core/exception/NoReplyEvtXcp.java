package core.exception;

public class NoReplyEvtXcp extends Exception {
    public NoReplyEvtXcp() {
    }

    public NoReplyEvtXcp(String msg) {
        super(msg);
    }
}
