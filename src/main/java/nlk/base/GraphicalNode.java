/*
 * Sizes and paints a node's view in a map. The size comes from the label, laid out line by line
 * with the style sheet's font and colour and then the local range styles. getBounds recomputes the
 * size on every call. An expanded big node also re-centres itself around the union of its shown
 * children's bounds, which recurses into nested big nodes. Painting fills and strokes the outline
 * chosen by border.shape and draws each line of text. A collapsed big node also gets a small plus
 * mark.
 */
package nlk.base;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Vector;

import nlk.exception.ItemNotFoundXcp;

/**
 * The view of a node: its centre, its size (which follows its label and styles), local text styles
 * on ranges of the label and, for a big node, whether its children are shown (expanded). An
 * expanded big node encloses its children's views. A local style is kept as the string
 * "start,end|NAME|value", NAME being the TextAttribute's (FAMILY, SIZE, FOREGROUND, WEIGHT,
 * POSTURE, UNDERLINE) and a colour value its ARGB integer.
 */
public abstract class GraphicalNode extends GraphicalEntity {
    private static final long serialVersionUID = 1L;

    public static final Integer UNDERLINE_OFF = new Integer(-1);
    /**
     * The padding goes on each side, so a box is the text width plus 16 and the text height plus
     * 10; a children's union grows by the same amounts.
     */
    private static final int PAD_X = 8, PAD_Y = 5;
    /**
     * ATTR_NAMES[i] is the stored name of ATTRS[i], so both arrays must keep the same order.
     * styledLines picks the value type by index: 0 is a string, 2 a colour, 5 an integer and the
     * rest floats.
     */
    private static final String[] ATTR_NAMES = { "FAMILY", "SIZE", "FOREGROUND", "WEIGHT", "POSTURE", "UNDERLINE" };
    private static final TextAttribute[] ATTRS = { TextAttribute.FAMILY, TextAttribute.SIZE, TextAttribute.FOREGROUND,
        TextAttribute.WEIGHT, TextAttribute.POSTURE, TextAttribute.UNDERLINE };

    /**
     * _x and _y are the centre and the others the full size. computeGraphicalData overwrites all
     * four whenever bounds are asked for.
     */
    private int _x, _y, _width, _height;
    private boolean _expanded = true;
    private Vector _localStyles = new Vector();

    protected GraphicalNode(Node node) {
        super(node);
    }

    public Node getNodeRef() {
        return (Node) getEntityRef();
    }

    public String getNodeLabel() {
        return getNodeRef().getLabel();
    }

    public String[] getStyleSheetKeys() {
        return prefixed(NODE_KEYS);
    }

    /** Sets the x of the centre. */
    public void setX(int x) {
        _x = x;
    }

    /** Sets the y of the centre. */
    public void setY(int y) {
        _y = y;
    }

    public int getWidth() {
        return _width;
    }

    public void setWidth(int w) {
        _width = w;
    }

    public int getHeight() {
        return _height;
    }

    public void setHeight(int h) {
        _height = h;
    }

    public boolean isExpanded() {
        return _expanded;
    }

    public void setExpandedStatus(boolean expanded) {
        // The map's cached _drawOrder is dropped only when the status really changes; setting the
        // same value leaves it as it is.
        if (_gcmap != null && expanded != _expanded)
            _gcmap._drawOrder = null;
        _expanded = expanded;
    }

    /** Local text styles, as strings. */
    public Enumeration getLocalStyles() {
        // The enumeration runs over a copy, so adding or removing styles while walking it does not
        // disturb the walk.
        return ((Vector) _localStyles.clone()).elements();
    }

    public void setLocalStyles(Vector styles) {
        // A null list gives an empty one, and the caller's vector is copied rather than shared.
        _localStyles = styles == null ? new Vector() : new Vector(styles);
    }

    /** Sets a text attribute on the label's characters start to end, over what was set there for it. */
    public void localStylesAddStyleInfo(AttributedCharacterIterator.Attribute attr, Object value, int start, int end) {
        int i = 0;
        // An attribute outside the six known ones, or an empty or reversed range, is ignored.
        while (i < ATTRS.length && ATTRS[i] != attr)
            i++;
        if (i == ATTRS.length || end <= start)
            return;
        // A colour is kept as its ARGB integer from getRGB; other values use their text, so Float
        // 12 becomes "12.0".
        String v = value instanceof Color ? String.valueOf(((Color) value).getRGB()) : String.valueOf(value);
        // The walk goes backwards so that removals do not shift entries not yet visited.
        for (int j = _localStyles.size() - 1; j >= 0; j--) {
            String s = (String) _localStyles.get(j);
            int c = s.indexOf(','), b = s.indexOf('|');
            // Only earlier entries for the same attribute whose range lies wholly inside
            // start..end are removed. For a new WEIGHT on 0..8, "2,5|WEIGHT|2.0" goes but
            // "0,9|WEIGHT|2.0" stays. The new entry is appended last, so it is applied after that
            // one and wins on 0..8.
            if (s.startsWith("|" + ATTR_NAMES[i] + "|", b) && Integer.parseInt(s.substring(0, c)) >= start
                    && Integer.parseInt(s.substring(c + 1, b)) <= end)
                _localStyles.remove(j);
        }
        _localStyles.add(start + "," + end + "|" + ATTR_NAMES[i] + "|" + v);
    }

    public void localStylesRemoveStyleInfo(String entry) {
        _localStyles.remove(entry);
    }

    /** The label with the styles' font and the local styles, one per line. */
    private AttributedString[] styledLines() {
        // A null label counts as empty, and then no attributes are added: an AttributedString
        // refuses attributes on a zero-length range.
        String label = getNodeLabel() == null ? "" : getNodeLabel();
        AttributedString all = new AttributedString(label);
        if (label.length() > 0) {
            // The style sheet's font and colour cover the whole label first, so the local styles
            // layered after them override them on their ranges.
            all.addAttributes(fontAttributes(), 0, label.length());
            Color fg = styleColor("text.color");
            if (fg != null)
                all.addAttribute(TextAttribute.FOREGROUND, fg);
            for (Enumeration e = _localStyles.elements(); e.hasMoreElements();) {
                String s = (String) e.nextElement();
                try {
                    int c = s.indexOf(','), b = s.indexOf('|'), b2 = s.indexOf('|', b + 1);
                    // The range is clamped to the label, so an entry left from a longer label
                    // applies only to what remains. The start < end test below skips one that now
                    // lies wholly outside.
                    int start = Math.max(0, Integer.parseInt(s.substring(0, c)));
                    int end = Math.min(label.length(), Integer.parseInt(s.substring(c + 1, b)));
                    String name = s.substring(b + 1, b2), v = s.substring(b2 + 1);
                    for (int i = 0; i < ATTRS.length; i++)
                        if (ATTR_NAMES[i].equals(name) && start < end)
                            all.addAttribute(ATTRS[i], i == 0 ? (Object) v : i == 2 ? (Object) new Color(Integer.parseInt(v), true)
                                : i == 5 ? (Object) Integer.valueOf(v) : (Object) Float.valueOf(v), start, end);
                } catch (RuntimeException xcp) {
                    // a malformed entry is skipped
                }
            }
        }
        // The -1 limit keeps trailing empty lines, so "a\n" gives two lines and the blank last
        // line still adds height.
        String[] lines = label.split("\n", -1);
        AttributedString[] res = new AttributedString[lines.length];
        for (int i = 0, from = 0; i < lines.length; from += lines[i].length() + 1, i++)
            res[i] = lines[i].length() == 0 ? null
                : new AttributedString(all.getIterator(null, from, from + lines[i].length()));
        return res;
    }

    private TextLayout[] layouts(DrawingContext ctx) {
        AttributedString[] lines = styledLines();
        TextLayout[] tl = new TextLayout[lines.length];
        for (int i = 0; i < lines.length; i++)
            tl[i] = new TextLayout(lines[i] == null ? new AttributedString(" ", fontAttributes()).getIterator()
                : lines[i].getIterator(), ctx.getFontRenderContext());
        return tl;
    }

    /** The views of the nodes within this big node, when it is expanded. */
    Vector shownChildren() {
        Vector v = new Vector();
        // Only an expanded node placed in a map gathers children; a child with no view in this map
        // is skipped.
        if (_expanded && getGraphicalContainerId() != null)
            for (Enumeration e = getNodeRef().getNodeWithinBigNodeRefs(); e.hasMoreElements();)
                try {
                    v.add(((Node) e.nextElement()).getGraphicalRepRef(getGraphicalContainerId()));
                } catch (ItemNotFoundXcp xcp) {
                    // not in this map
                }
        return v;
    }

    /** Sets the size from the label and styles; an expanded big node also takes in its children. */
    public void computeGraphicalData(DrawingContext ctx) {
        TextLayout[] tl = layouts(ctx);
        float w = 0, h = 0;
        for (int i = 0; i < tl.length; i++) {
            w = Math.max(w, tl[i].getAdvance());
            h += tl[i].getAscent() + tl[i].getDescent() + tl[i].getLeading();
        }
        _width = (int) Math.ceil(w) + 2 * PAD_X;
        _height = (int) Math.ceil(h) + 2 * PAD_Y;
        Rectangle kids = null;
        for (Enumeration e = shownChildren().elements(); e.hasMoreElements();) {
            // A child's getBounds runs its own computeGraphicalData, so nested big nodes are sized
            // from the inside out.
            Rectangle r = ((GraphicalEntity) e.nextElement()).getBounds(ctx);
            kids = kids == null ? r : kids.union(r);
        }
        if (kids != null) {
            kids.grow(PAD_X, PAD_Y);
            // The label band, of the node's own height, sits above the grown union, and the box
            // takes the wider of the two. Kids at (100,200,80,60) grow to (92,195,96,70); with a
            // 71x40 label that gives (92,155,96,110), centred at (140,210). Any centre set by setX
            // or setY is overwritten.
            Rectangle all = new Rectangle(kids.x, kids.y - _height, Math.max(kids.width, _width), kids.height + _height);
            _x = all.x + all.width / 2;
            _y = all.y + all.height / 2;
            _width = all.width;
            _height = all.height;
        }
    }

    public Rectangle getBounds(DrawingContext ctx) {
        computeGraphicalData(ctx);
        // Halving uses integer division, so an odd size leaves the extra pixel on the right or
        // bottom.
        return new Rectangle(_x - _width / 2, _y - _height / 2, _width, _height);
    }

    /** Point pos of the node: 0 the centre, 1 to 8 the middle of the top, then clockwise round the bounds. */
    public Point getConnectionPoint(DrawingContext ctx, int pos) {
        Rectangle r = getBounds(ctx);
        // Any pos outside 1..8, including 0, gives the centre.
        if (pos < 1 || pos > 8)
            return new Point((int) r.getCenterX(), (int) r.getCenterY());
        // fx and fy are multiples of half the width and height, from pos 1 at the top middle round
        // to pos 8 at the top left. For pos 3 on (0,0,100,40) the point is (100,20).
        int[] fx = { 1, 2, 2, 2, 1, 0, 0, 0 }, fy = { 0, 0, 1, 2, 2, 2, 1, 0 };
        return new Point(r.x + fx[pos - 1] * r.width / 2, r.y + fy[pos - 1] * r.height / 2);
    }

    Shape outline(Rectangle r) {
        // border.shape 3 gives an ellipse and 2 a rounded box; any other value gives the plain
        // rectangle.
        int shape = styleInt("border.shape");
        if (shape == 3)
            return new Ellipse2D.Float(r.x, r.y, r.width, r.height);
        if (shape == 2)
            return new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, 14, 14);
        return r;
    }

    public void paint(Graphics2D g, DrawingContext ctx) {
        Rectangle r = getBounds(ctx);
        Shape s = outline(r);
        Color bg = styleColor("background.color");
        // With no background of its own, the node takes the map's background colour.
        if (bg == null && _gcmap != null)
            bg = _gcmap.styleColor("background.color");
        if (bg != null) {
            g.setColor(bg);
            g.fill(s);
        }
        Stroke st = styleStroke();
        // Without a stroke style no border is drawn.
        if (st != null) {
            g.setColor(styleColor("line.color"));
            g.setStroke(st);
            g.draw(s);
        }
        // An open big node writes its label left-aligned in its top band; otherwise each line is
        // centred on its own advance.
        boolean bigAndOpen = !shownChildren().isEmpty();
        TextLayout[] tl = layouts(ctx);
        // The baseline moves down by the ascent before drawing and by the descent and leading
        // after, matching the height summed in computeGraphicalData.
        float y = r.y + PAD_Y;
        for (int i = 0; i < tl.length; i++) {
            y += tl[i].getAscent();
            float x = bigAndOpen ? r.x + PAD_X : (float) (r.getCenterX() - tl[i].getAdvance() / 2);
            tl[i].draw(g, x, y);
            y += tl[i].getDescent() + tl[i].getLeading();
        }
        // The plus sits in the top-right corner, 8 pixels in from the right edge.
        if (!_expanded && getNodeRef().isBigNode()) {
            g.setColor(styleColor("line.color"));
            g.setFont(new Font("SansSerif", Font.PLAIN, 9));
            g.drawString("+", r.x + r.width - 8, r.y + 9);
        }
    }
}
