package nlk.util;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.ImageIcon;

/** The icon shown for a MIME type ("major/minor"): a blank 16x16 one until the types get their own. */
public class IconMapper {

    private static final Hashtable _icons = new Hashtable();

    public static synchronized ImageIcon getAssociatedIcon(String mimeType) {
        ImageIcon icon = (ImageIcon) _icons.get(mimeType);
        if (icon == null) {
            icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
            _icons.put(mimeType, icon);
        }
        return icon;
    }
}
