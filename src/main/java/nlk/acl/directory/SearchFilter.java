package nlk.acl.directory;

import java.io.Serializable;

/** Which users of a directory to list: those whose attribute contains the text (case ignored). */
public class SearchFilter implements Serializable {
    private String _attribute;
    private String _text;

    public SearchFilter(String attribute, String text) {
        _attribute = attribute;
        _text = text.toLowerCase();
    }

    public String getAttribute() {
        return _attribute;
    }

    public boolean matches(String value) {
        return value != null && value.toLowerCase().indexOf(_text) >= 0;
    }
}
