package nlk.base;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A view of a concept map: its canvas and the views of its entities. It is the map's graphical rep,
 * and the map's style sheet is the last one the entities' styles are looked up in.
 */
public class GraphicalConceptMap extends GraphicalEntity {
    private static final long serialVersionUID = 1L;

    private int _canvasWidth, _canvasHeight;
    private Vector _ges = new Vector();
    transient Vector _drawOrder;

    public GraphicalConceptMap(ConceptMap cmap) {
        super(cmap);
        cmap.addGraphicalRepRef(this, this);
    }

    public ConceptMap getConceptMapRef() {
        return (ConceptMap) getEntityRef();
    }

    public String[] getStyleSheetKeys() {
        return prefixed(new String[] { "background.color" });
    }

    void addGraphicalEntityRef(GraphicalEntity ge) {
        if (!_ges.contains(ge)) {
            _ges.add(ge);
            _drawOrder = null;
        }
    }

    /** Takes the view out of the map; the entity keeps it as its view there. */
    public void removeGraphicalEntityRef(GraphicalEntity ge) {
        _ges.remove(ge);
        _drawOrder = null;
    }

    /** The views of the map's entities. */
    public Enumeration getGraphicalEntityRefs() {
        return ((Vector) _ges.clone()).elements();
    }

    /** The view with the given id, or null. */
    public GraphicalEntity getGraphicalEntityRef(ObjectId id) {
        for (Enumeration e = _ges.elements(); e.hasMoreElements();) {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            if (ge.getId().equals(id))
                return ge;
        }
        return null;
    }

    public int getCanvasWidth() {
        return _canvasWidth;
    }

    public void setCanvasWidth(int w) {
        _canvasWidth = w;
    }

    public int getCanvasHeight() {
        return _canvasHeight;
    }

    public void setCanvasHeight(int h) {
        _canvasHeight = h;
    }

    private static boolean inCollapsed(GraphicalNode gn) {
        return GraphicalConnection.shownNode(gn) != gn;
    }

    /**
     * The views to paint, bottom first: expanded big nodes, connections, the other nodes (big nodes
     * before the nodes within them), resource groups. What lies in a collapsed big node is left out.
     */
    public Vector getDrawOrderListOfGEs(DrawingContext ctx, boolean rebuild) {
        if (_drawOrder != null && !rebuild)
            return _drawOrder;
        Vector conns = new Vector(), nodes = new Vector(), groups = new Vector();
        for (Enumeration e = _ges.elements(); e.hasMoreElements();) {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            if (ge instanceof GraphicalConnection) {
                GraphicalConnection gc = (GraphicalConnection) ge;
                if (GraphicalConnection.shownNode(gc.getFirstGraphicalNodeRef()) != GraphicalConnection.shownNode(gc.getSecondGraphicalNodeRef()))
                    conns.add(ge);
            } else if (ge instanceof GraphicalNode) {
                if (!inCollapsed((GraphicalNode) ge)) {
                    int d = depth((GraphicalNode) ge), i = 0;
                    while (i < nodes.size() && depth((GraphicalNode) nodes.get(i)) <= d)
                        i++;
                    nodes.add(i, ge);
                }
            } else if (ge instanceof GraphicalResourceGroup) {
                if (!inCollapsed(((GraphicalResourceGroup) ge).getGraphicalNodeRef()))
                    groups.add(ge);
            }
        }
        Vector order = new Vector();
        for (Enumeration e = nodes.elements(); e.hasMoreElements();) {
            GraphicalNode gn = (GraphicalNode) e.nextElement();
            if (!gn.shownChildren().isEmpty())
                order.add(gn);
        }
        nodes.removeAll(order);
        order.addAll(conns);
        order.addAll(nodes);
        order.addAll(groups);
        _drawOrder = order;
        return order;
    }

    private static int depth(GraphicalNode gn) {
        int d = 0;
        for (Node p = gn.getNodeRef().getParentBigNodeRef(); p != null; p = p.getParentBigNodeRef())
            d++;
        return d;
    }

    /** The bounds of all the visible views of the map. */
    public Rectangle2D getEditBounds2D(DrawingContext ctx) {
        Rectangle r = null;
        for (Enumeration e = getDrawOrderListOfGEs(ctx, false).elements(); e.hasMoreElements();) {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            if (ge.isVisible())
                r = r == null ? ge.getBounds(ctx) : r.union(ge.getBounds(ctx));
        }
        return r == null ? new Rectangle() : r;
    }

    /** The canvas, grown to take in all the views. */
    public Rectangle getBounds(DrawingContext ctx) {
        return new Rectangle(0, 0, _canvasWidth, _canvasHeight).union(getEditBounds2D(ctx).getBounds());
    }

    /** Paints the background and the visible views, each with its transparency. */
    public void paint(Graphics2D g, DrawingContext ctx) {
        g.setColor(styleColor("background.color"));
        g.fill(getBounds(ctx));
        Composite c = g.getComposite();
        for (Enumeration e = getDrawOrderListOfGEs(ctx, false).elements(); e.hasMoreElements();) {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            if (ge.isVisible()) {
                float alpha = 1f - Math.max(0f, Math.min(1f, ge.getTransparencyLevel()));
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                ge.paint(g, ctx);
            }
        }
        g.setComposite(c);
    }

    /** The topmost visible view at the point, or null. */
    public GraphicalEntity getGraphicalEntityAt(int x, int y, DrawingContext ctx) {
        Vector order = getDrawOrderListOfGEs(ctx, false);
        for (int i = order.size() - 1; i >= 0; i--) {
            GraphicalEntity ge = (GraphicalEntity) order.get(i);
            if (ge.isVisible() && ge.contains(x, y, ctx))
                return ge;
        }
        return null;
    }
}
