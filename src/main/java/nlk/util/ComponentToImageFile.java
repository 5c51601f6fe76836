/*
 * Renders a component offscreen and writes it as a JPEG with an explicitly set compression
 * quality. The component is resized to its preferred size, painted onto a white RGB image, and
 * encoded with the first JPEG writer that ImageIO offers.
 */
package nlk.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Paints a component into a JPEG file. */
public class ComponentToImageFile {
    /** Writes the component at its preferred size as a JPEG of the quality (0-100) to path. */
    public static File save(Component comp, String path, int quality) throws IOException {
        comp.setSize(comp.getPreferredSize());
        // Math.max keeps the image at least 1x1, because BufferedImage rejects a zero width or
        // height, which a component with an empty preferred size would give.
        BufferedImage img = new BufferedImage(Math.max(1, comp.getWidth()), Math.max(1, comp.getHeight()),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        comp.paint(g);
        g.dispose();
        File file = new File(path);
        Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter writer = (ImageWriter) writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // The 0-100 quality maps to ImageIO's 0.0-1.0 range, so 75 becomes 0.75.
        param.setCompressionQuality(quality / 100f);
        // Deleting first makes the stream start on a fresh file rather than an existing one.
        file.delete();
        ImageOutputStream out = ImageIO.createImageOutputStream(file);
        try {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            out.close();
            writer.dispose();
        }
        return file;
    }
}
