package nlk.base;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Style values by key (such as "nlk.base.graphicalconcept.text.font.size"). A key not set here is
 * looked up in the parent sheet, and so on up the chain.
 */
public class StyleSheet implements Serializable {
    private static final long serialVersionUID = 1L;

    private Hashtable _values = new Hashtable();
    private StyleSheet _parent;
    private String _name;

    public StyleSheet() {
    }

    /** A named sheet: added to an entity, it becomes the parent of the entity's sheet. */
    public StyleSheet(String name) {
        _name = name;
    }

    public void put(String key, Object value) {
        _values.put(key, value);
    }

    /** Stores the value only if this sheet has none of its own for the key; true if stored. */
    public boolean putIfNotThere(String key, Object value) {
        if (_values.containsKey(key))
            return false;
        _values.put(key, value);
        return true;
    }

    public Object get(String key) {
        StyleSheet s = getStyleSheetContainingKey(key);
        return s == null ? null : s._values.get(key);
    }

    /** Removes this sheet's own value for the key and returns it, or null. */
    public Object remove(String key) {
        return _values.remove(key);
    }

    /** The sheet of the chain, starting here, that defines the key; null if none does. */
    public StyleSheet getStyleSheetContainingKey(String key) {
        for (StyleSheet s = this; s != null; s = s._parent)
            if (s._values.containsKey(key))
                return s;
        return null;
    }

    /** The keys of this sheet's own values. */
    public Enumeration getAllKeys() {
        return getAllKeysVector().elements();
    }

    public Vector getAllKeysVector() {
        return new Vector(_values.keySet());
    }

    public String getName() {
        return _name;
    }

    public StyleSheet getParent() {
        return _parent;
    }

    public void setParent(StyleSheet parent) {
        _parent = parent;
    }

    public void clearParent() {
        _parent = null;
    }
}
