package nlk.base;

import java.awt.Color;

/** A colour value of a style sheet; a Color, so it can be painted with directly. */
public class ExtColor extends Color {
    private static final long serialVersionUID = 1L;

    public ExtColor(Color c) {
        super(c.getRGB(), true);
    }
}
