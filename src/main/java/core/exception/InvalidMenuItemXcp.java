package core.exception;

public class InvalidMenuItemXcp extends Exception {
    public InvalidMenuItemXcp() {
    }

    public InvalidMenuItemXcp(String msg) {
        super(msg);
    }
}
