package nlk.base;

import java.awt.font.FontRenderContext;

/** What the graphical entities need to measure and lay out their text. */
public class DrawingContext {
    private final FontRenderContext _frc;

    /** An off-screen context. */
    public DrawingContext() {
        this(new FontRenderContext(null, true, false));
    }

    public DrawingContext(FontRenderContext frc) {
        _frc = frc;
    }

    public FontRenderContext getFontRenderContext() {
        return _frc;
    }
}
