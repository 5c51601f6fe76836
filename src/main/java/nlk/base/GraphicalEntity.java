/*
 * A view ties one entity to one graphical map and carries its own style sheet, visibility and
 * transparency. Every style value is found by style(), using a key built from the runtime class
 * name and the property. That key is sought in the view's sheet, then the map's sheet, then the
 * static defaults table. styleInt, styleColor, fontAttributes and styleStroke turn these values
 * into numbers, colours, font attributes and strokes for subclasses to paint with.
 * setGraphicalConceptMapRef is what enrols a view in a map's list of views.
 */
package nlk.base;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * The view of an entity in one graphical map. Its looks come from style keys named
 * "nlk.base.<class in lower case>.<property>", looked up in its own style sheet (and parents), then
 * in the map's sheet, then in the built-in defaults. Values: colours are Colors; text.font.style
 * bits are 1 bold, 2 italic, 4 underline; line.type is 1 none, 2 solid, 3 dotted, 4 dashed;
 * border.shape is 1 rectangle, 2 rounded rectangle, 3 oval.
 */
public abstract class GraphicalEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    static final String[] NODE_KEYS = { "text.font.name", "text.font.size", "text.font.style", "text.color",
        "background.color", "line.color", "line.type", "line.thickness", "border.shape" };
    /**
     * Filled once when the class loads; it is the last place style() looks.
     */
    private static final Hashtable DEFAULTS = new Hashtable();
    static {
        Color dark = new Color(80, 80, 80);
        String[] nodes = { "nlk.base.graphicalconcept.", "nlk.base.graphicallinkingphrase." };
        for (int i = 0; i < nodes.length; i++) {
            DEFAULTS.put(nodes[i] + "text.font.name", "SansSerif");
            DEFAULTS.put(nodes[i] + "text.font.size", new Integer(12));
            DEFAULTS.put(nodes[i] + "text.font.style", new Integer(0));
            DEFAULTS.put(nodes[i] + "text.color", Color.black);
            DEFAULTS.put(nodes[i] + "line.color", dark);
            DEFAULTS.put(nodes[i] + "line.thickness", new Integer(1));
            // Index 0 is concepts and index 1 is linking phrases: concepts default to a solid
            // border in a rounded rectangle, linking phrases to no border line in a plain
            // rectangle.
            DEFAULTS.put(nodes[i] + "line.type", new Integer(i == 0 ? 2 : 1));
            DEFAULTS.put(nodes[i] + "border.shape", new Integer(i == 0 ? 2 : 1));
        }
        // Only concepts get a default node background, so a linking phrase's background colour is
        // null unless a sheet sets one.
        DEFAULTS.put("nlk.base.graphicalconcept.background.color", new Color(218, 232, 252));
        DEFAULTS.put("nlk.base.graphicalconnection.line.color", dark);
        DEFAULTS.put("nlk.base.graphicalconnection.line.thickness", new Integer(1));
        DEFAULTS.put("nlk.base.graphicalconnection.line.type", new Integer(2));
        DEFAULTS.put("nlk.base.graphicalconnection.line.style", new Integer(1));
        DEFAULTS.put("nlk.base.graphicalconnection.direction", new Integer(5));
        DEFAULTS.put("nlk.base.graphicalconceptmap.background.color", Color.white);
        DEFAULTS.put("nlk.base.graphicalresourcegroup.line.color", dark);
        DEFAULTS.put("nlk.base.graphicalresourcegroup.background.color", Color.white);
    }

    private ObjectId _id = new ObjectId();
    private Entity _entity;
    protected GraphicalConceptMap _gcmap;
    private StyleSheet _styleSheet;
    private boolean _visible = true;
    private float _transparency;

    protected GraphicalEntity(Entity entity) {
        _entity = entity;
    }

    public ObjectId getId() {
        return _id;
    }

    public void setIdToNewId(ObjectId id) {
        _id = id;
    }

    public Entity getEntityRef() {
        return _entity;
    }

    void setEntityRef(Entity entity) {
        _entity = entity;
    }

    /** Puts this entity into the graphical map. */
    public void setGraphicalConceptMapRef(GraphicalConceptMap gcmap) {
        _gcmap = gcmap;
        // A map is its own entity's view and passes itself here; this check keeps it out of its
        // own list of views. The old map, if any, keeps this view.
        if (gcmap != this)
            gcmap.addGraphicalEntityRef(this);
    }

    /** The id of the graphical map holding this entity. */
    public ObjectId getGraphicalContainerId() {
        // Null until the view is put in a map.
        return _gcmap == null ? null : _gcmap.getId();
    }

    public StyleSheet getStyleSheet() {
        return _styleSheet;
    }

    public void setStyleSheet(StyleSheet ss) {
        _styleSheet = ss;
    }

    /** The style keys that matter for this kind of entity. */
    public String[] getStyleSheetKeys() {
        return new String[0];
    }

    protected String stylePrefix() {
        // Uses the runtime class, so GraphicalConcept gives "nlk.base.graphicalconcept." and a
        // further subclass would look up keys under its own name.
        return "nlk.base." + getClass().getSimpleName().toLowerCase() + ".";
    }

    protected String[] prefixed(String[] props) {
        String[] keys = new String[props.length];
        for (int i = 0; i < props.length; i++)
            keys[i] = stylePrefix() + props[i];
        return keys;
    }

    protected Object style(String prop) {
        String key = stylePrefix() + prop;
        Object v = _styleSheet == null ? null : _styleSheet.get(key);
        if (v == null && _gcmap != null && _gcmap.getStyleSheet() != null)
            v = _gcmap.getStyleSheet().get(key);
        // A null at any level falls through: a GraphicalConcept with no sheets gets its background
        // colour (218, 232, 252) from the defaults.
        return v == null ? DEFAULTS.get(key) : v;
    }

    protected int styleInt(String prop) {
        Object v = style(prop);
        // Missing or non-numeric values become 0.
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    protected Color styleColor(String prop) {
        Object v = style(prop);
        return v instanceof Color ? (Color) v : null;
    }

    /** The text font attributes of the styles: family, size and the style bits. */
    protected Hashtable fontAttributes() {
        Hashtable a = new Hashtable();
        a.put(TextAttribute.FAMILY, String.valueOf(style("text.font.name")));
        // A size of 0 or less, including a missing one, becomes 1.
        a.put(TextAttribute.SIZE, new Float(Math.max(1, styleInt("text.font.size"))));
        // The bits add up, so 5 means bold and underlined.
        int bits = styleInt("text.font.style");
        if ((bits & 1) != 0)
            a.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        if ((bits & 2) != 0)
            a.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        if ((bits & 4) != 0)
            a.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        return a;
    }

    /** The line stroke of the styles; null when the line type is none. */
    protected Stroke styleStroke() {
        int type = styleInt("line.type");
        float w = Math.max(1, styleInt("line.thickness"));
        // Type none gives no stroke at all; callers such as GraphicalConnection.paint then draw
        // nothing.
        if (type == 1)
            return null;
        if (type == 3)
            return new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, new float[] { 1f, 2 * w + 1 }, 0f);
        if (type == 4)
            return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, new float[] { 4 * w + 2, 3 * w }, 0f);
        // Type 2 and any other value, including 0 for a missing one, give a solid line.
        return new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    }

    public boolean isVisible() {
        return _visible;
    }

    /** True when hidden. */
    public boolean isTransparent() {
        // Reflects only the visible flag, not the transparency level.
        return !_visible;
    }

    public void setEntityVisible(boolean visible) {
        _visible = visible;
    }

    /** 0 opaque to 1 fully transparent. */
    public float getTransparencyLevel() {
        // Not clamped here; GraphicalConceptMap.paint clamps it to 0..1 before turning it into
        // alpha.
        return _transparency;
    }

    public void setTransparencyLevel(float level) {
        _transparency = level;
    }

    public abstract Rectangle getBounds(DrawingContext ctx);

    public void paint(Graphics2D g, DrawingContext ctx) {
    }

    public boolean contains(int x, int y, DrawingContext ctx) {
        // The default hit test is the bounding rectangle; GraphicalConnection replaces it with a
        // test along its line.
        return getBounds(ctx).contains(x, y);
    }
}
