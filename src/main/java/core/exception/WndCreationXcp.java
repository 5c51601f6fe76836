package core.exception;

public class WndCreationXcp extends Exception {
    public WndCreationXcp() {
    }

    public WndCreationXcp(String msg) {
        super(msg);
    }
}
