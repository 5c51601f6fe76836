/*
 * Holds a MIME type as two parts. Equality and hashing both use the "major/minor" text,
 * case-sensitively.
 */
package nlk.base;

import java.io.Serializable;

/** A MIME type, "major/minor". */
public class MIMEType implements Serializable {
    private String _major;
    private String _minor;

    public MIMEType(String major, String minor) {
        _major = major;
        _minor = minor;
    }

    /**
     * Text without a slash becomes the major type with an empty minor, so "text" equals new
     * MIMEType("text", "").
     */
    public MIMEType(String type) {
        int i = type.indexOf('/');
        _major = i < 0 ? type : type.substring(0, i);
        _minor = i < 0 ? "" : type.substring(i + 1);
    }

    public String getMajorType() {
        return _major;
    }

    public String getMinorType() {
        return _minor;
    }

    public boolean equals(Object o) {
        return o instanceof MIMEType && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return _major + "/" + _minor;
    }
}
