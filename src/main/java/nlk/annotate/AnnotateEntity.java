package nlk.annotate;

import java.io.Serializable;

/** An annotation (a note on a map), as stored: its author ("by:..."), e-mail ("e-mail:...") and text, and the graphical form selected for it. */
public class AnnotateEntity implements Serializable {

    private String _author, _email, _text;
    private AnnotateGraphicalEntity _selected;

    public Object getSelectedGraphicalRepRef() {
        return _selected;
    }

    public void updateHashtable() {
    }

    public String getAuthorText() {
        return _author;
    }

    public String getEmailText() {
        return _email;
    }

    public String getAnnotationText() {
        return _text;
    }
}
