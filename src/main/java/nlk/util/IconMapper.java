/*
 * Sorts MIME types into the client's resource-group keys, and turns a key or a MIME type into an
 * icon or a display name. Every lookup goes through keyOf. It treats any string containing a slash
 * as a MIME type and classifies it. It accepts any other string only when the names bundle knows
 * it, and otherwise falls back to "unknown".
 */
package nlk.util;

import java.util.ResourceBundle;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import nlk.base.MIMEType;
import nlk.base.ResourceInfo;

/**
 * Maps MIME types to the resource-group keys of the client (cmap, image, url, ...), and keys or
 * MIME types to their icons (icons/&lt;key&gt;.png) and display names.
 */
public class IconMapper {
    private static final ResourceBundle NAMES = ResourceBundle.getBundle("nlk.util.encodings.IconMapper");

    /**
     * The major type decides most cases, and only application and text look at the minor type, so
     * application/pdf gives "pdf" while application/zip gives "unknown".
     */
    public static String getAssociatedResourceGroupKey(String mimeTypeString) {
        MIMEType type = new MIMEType(mimeTypeString);
        String major = type.getMajorType(), minor = type.getMinorType();
        if (major.equals("x-cmap") || major.equals("x-tpl"))
            return "cmap";
        if (major.equals("x-nlk-project"))
            return "folder";
        if (major.equals("x-cdt"))
            return "discussionThread";
        if (major.equals("x-soup"))
            return "soup";
        if (major.equals("x-nlk-alias"))
            return "alias";
        if (major.equals("x-cmapstylesheet"))
            return "styleSheet";
        if (major.equals("x-cmapstylesheetgroup"))
            return "styleSheetGroup";
        if (major.equals("image") || major.equals("audio"))
            return major;
        if (major.equals("video"))
            return "movie";
        if (major.equals("application") && (minor.equals("msword") || minor.equals("pdf")))
            return minor;
        // text/url and text/x-url both give "url", text/xml gives "xml", and any other subtype,
        // such as text/html, gives "text".
        if (major.equals("text"))
            return minor.equals("url") || minor.equals("x-url") ? "url" : minor.equals("xml") ? "xml" : "text";
        return "unknown";
    }

    /** The display name of a resource-group key, or of a MIME type's group. */
    public static String getUserFriendlyName(String keyOrMime) {
        return NAMES.getString(keyOf(keyOrMime));
    }

    public static ImageIcon getAssociatedIcon(String keyOrMime) {
        // The png is looked up beside this class under icons/, named by the key, so "image/gif"
        // loads icons/image.png.
        return new ImageIcon(IconMapper.class.getResource("icons/" + keyOf(keyOrMime) + ".png"));
    }

    public static ImageIcon getAssociatedIcon(MIMEType mimeType) {
        return getAssociatedIcon(mimeType.toString());
    }

    public static Icon getResourceIcon(ResourceInfo resourceInfo) {
        return getAssociatedIcon(resourceInfo.getResourceMIMETypeRef());
    }

    private static String keyOf(String keyOrMime) {
        return keyOrMime.indexOf('/') >= 0 ? getAssociatedResourceGroupKey(keyOrMime)
                : NAMES.containsKey(keyOrMime) ? keyOrMime : "unknown";
    }
}
