package nlk.exception;

import edu.cyverix.exception.GenericXcp;

/** An element is already there. */
public class DuplicateElementXcp extends GenericXcp {
    public DuplicateElementXcp(String msg) {
        super(msg);
    }
}
