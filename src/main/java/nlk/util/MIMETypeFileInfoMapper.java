/*
 * Maps resource MIME types to file extensions and back through one shared table, which is scanned
 * in order in both directions.
 */
package nlk.util;

import java.io.File;
import nlk.base.MIMEType;

/** File name extensions of the resource types, both ways. */
public class MIMETypeFileInfoMapper {
    /**
     * Two rows can share a type, and getFileExtension returns the first match, so text/html gives
     * ".html" and image/jpeg gives ".jpg", while both extensions of each map back to their type.
     */
    private static final String[][] TYPES = {
        { "x-cmap/x-storable", ".cmap" }, { "text/plain", ".txt" }, { "text/html", ".html" },
        { "text/html", ".htm" }, { "text/xml", ".xml" }, { "text/x-url", ".url" },
        { "application/pdf", ".pdf" }, { "application/msword", ".doc" }, { "image/jpeg", ".jpg" },
        { "image/jpeg", ".jpeg" }, { "image/gif", ".gif" }, { "image/png", ".png" },
        { "audio/x-wav", ".wav" }, { "audio/mpeg", ".mp3" }, { "video/mpeg", ".mpg" } };

    /** The extension with its dot, or "" for a type without one. */
    public static String getFileExtension(MIMEType type) {
        for (int i = 0; i < TYPES.length; i++)
            if (TYPES[i][0].equals(type.toString()))
                return TYPES[i][1];
        return "";
    }

    public static MIMEType getMIMEType(File file) {
        // Lowercasing makes the match case-insensitive, so PHOTO.JPG gives image/jpeg.
        String name = file.getName().toLowerCase();
        for (int i = 0; i < TYPES.length; i++)
            if (name.endsWith(TYPES[i][1]))
                return new MIMEType(TYPES[i][0]);
        return new MIMEType("x-unknown/x-unknown");
    }
}
