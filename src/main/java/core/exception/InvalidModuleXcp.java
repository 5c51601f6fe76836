/*
 * Thrown by MenuHolder when the module has no vote on that path.
 */
package core.exception;

public class InvalidModuleXcp extends Exception {
    public InvalidModuleXcp(String msg) {
        super(msg);
    }
}
