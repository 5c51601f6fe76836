package nlk.annotate;

import java.io.Serializable;
import java.util.Hashtable;

/** An annotation (a note on a map): its author, e-mail and text, and the graphical form selected for it. */
public class AnnotateEntity implements Serializable {

    private String _author, _email, _text;
    private AnnotateGraphicalEntity _selected;
    private final Hashtable _props = new Hashtable();

    public AnnotateEntity(String author, String email, String text) {
        _author = "by:" + author;
        _email = "e-mail:" + email;
        _text = text;
    }

    void setSelectedGraphicalRep(AnnotateGraphicalEntity g) {
        _selected = g;
    }

    public Object getSelectedGraphicalRepRef() {
        return _selected;
    }

    /** Copies the texts into the property table that is saved with the annotation. */
    public void updateHashtable() {
        _props.put("author", _author);
        _props.put("email", _email);
        _props.put("text", _text);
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
