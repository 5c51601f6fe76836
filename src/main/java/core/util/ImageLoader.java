package core.util;

import core.exception.ImageNotFoundXcp;

import java.net.URL;
import javax.swing.ImageIcon;

/** Loads an image that lies in the resources beside its owner's class. */
public class ImageLoader {
    public static ImageIcon getImageAsImageIcon(Object owner, String fileName) throws ImageNotFoundXcp {
        URL url = owner.getClass().getResource(fileName);
        if (url == null)
            throw new ImageNotFoundXcp(fileName);
        return new ImageIcon(url);
    }
}
