package nlk.base;

import java.io.Serializable;

/** The user-level operation a request is part of ("move", "copy"...) and its scope. */
public class LogicalOperationInfo implements Serializable {
    private String _operation;
    private String _scope;

    /** From the client's text "operation[:scope]". */
    public LogicalOperationInfo(String s) {
        int i = s.indexOf(':');
        _operation = i < 0 ? s : s.substring(0, i);
        _scope = i < 0 ? null : s.substring(i + 1);
    }

    public LogicalOperationInfo(String operation, String scope, ResourceReference source, ResourceReference destination) {
        _operation = operation;
        _scope = scope;
    }

    public String toString() {
        return _operation + (_scope == null ? "" : ":" + _scope);
    }
}
