/*
 * Draws a resource group as a small page with a folded corner, placed just below its node's
 * bounds. Each group is shifted right by its position in the node's group list, so several groups
 * sit in a row. The bounds follow the node's bounds on every call, and both hit tests and painting
 * do nothing while the node is hidden.
 */
package nlk.base;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.util.Enumeration;

/** The view of a resource group: a small page icon under its node, one beside the other for several groups. */
public class GraphicalResourceGroup extends GraphicalEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Each page is 13 by 16 pixels, with a 3 pixel gap between neighbouring pages.
     */
    private static final int W = 13, H = 16;
    private GraphicalNode _gNode;
    private String _iconName;

    public GraphicalResourceGroup(ResourceGroup rg, GraphicalConcept gc) {
        super(rg);
        _gNode = gc;
    }

    public String[] getStyleSheetKeys() {
        return prefixed(new String[] { "line.color", "background.color" });
    }

    /** The name of the icon for the group's kind of resources. */
    public void setIconName(String name) {
        _iconName = name;
    }

    public GraphicalNode getGraphicalNodeRef() {
        return _gNode;
    }

    public Rectangle getBounds(DrawingContext ctx) {
        Rectangle r = _gNode.getBounds(ctx);
        int i = 0;
        // The loop counts the groups before this one and stops on it without counting it; a group
        // not in the list gets the count of all groups. The third group lands 2 + 2*16 = 34 pixels
        // right of the node's left edge.
        for (Enumeration e = _gNode.getNodeRef().getResourceGroupRefs(); e.hasMoreElements() && e.nextElement() != getEntityRef();)
            i++;
        return new Rectangle(r.x + 2 + i * (W + 3), r.y + r.height + 2, W, H);
    }

    public boolean contains(int x, int y, DrawingContext ctx) {
        return _gNode.isVisible() && super.contains(x, y, ctx);
    }

    /** Painted only while its node is visible. */
    public void paint(Graphics2D g, DrawingContext ctx) {
        if (!_gNode.isVisible())
            return;
        Rectangle r = getBounds(ctx);
        GeneralPath p = new GeneralPath();
        p.moveTo(r.x, r.y);
        p.lineTo(r.x + W - 4, r.y);
        p.lineTo(r.x + W, r.y + 4);
        p.lineTo(r.x + W, r.y + H);
        p.lineTo(r.x, r.y + H);
        p.closePath();
        g.setColor(styleColor("background.color"));
        g.fill(p);
        g.setColor(styleColor("line.color"));
        g.draw(p);
        if (_iconName != null && _iconName.length() > 0) {
            g.setFont(new Font("SansSerif", Font.PLAIN, 8));
            // Only the first letter of the icon name is drawn, in upper case.
            g.drawString(_iconName.substring(0, 1).toUpperCase(), r.x + 3, r.y + H - 4);
        }
    }
}
