package nlk.base;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.Vector;

import nlk.exception.ItemNotFoundXcp;

/**
 * The view of a connection: a line from its first node to its second through its control points.
 * line.style: 1 straight segments, 3 curved, 4 polyline, 5 right-angled segments. direction: 1 no
 * arrowhead, 2 at the second end, 3 at the first end, 4 at both, 5 at the second end when that is a
 * concept; a bidirectional connection has both. An end uses its node's connection point
 * (GraphicalNode.getConnectionPoint); 0, the centre, is cut back to the node's border.
 */
public class GraphicalConnection extends GraphicalEntity {
    private static final long serialVersionUID = 1L;

    private static final int ARROW = 10;
    private GraphicalNode _first, _second;
    private Vector _ctrlPts = new Vector();
    private int _firstPos, _secondPos;

    public GraphicalConnection(Connection c) {
        super(c);
    }

    public Connection getConnectionRef() {
        return (Connection) getEntityRef();
    }

    public String[] getStyleSheetKeys() {
        return prefixed(new String[] { "line.color", "line.thickness", "line.type", "line.style", "direction" });
    }

    public GraphicalNode getFirstGraphicalNodeRef() {
        return _first;
    }

    public void setFirstGraphicalNodeRef(GraphicalNode n) {
        _first = n;
    }

    public GraphicalNode getSecondGraphicalNodeRef() {
        return _second;
    }

    public void setSecondGraphicalNodeRef(GraphicalNode n) {
        _second = n;
    }

    /** Appends the point itself, not a copy. */
    public void addControlPointRef(ExtPoint p) {
        _ctrlPts.add(p);
    }

    /** The control points themselves (ExtPoint), in order. */
    public Vector getControlPointRefs() {
        return _ctrlPts;
    }

    public void removeAllControlPoints() {
        _ctrlPts.clear();
    }

    public int getFirstNodeConnectionPointPos() {
        return _firstPos;
    }

    public void setFirstNodeConnectionPointPos(int pos) {
        _firstPos = pos;
    }

    public int getSecondNodeConnectionPointPos() {
        return _secondPos;
    }

    public void setSecondNodeConnectionPointPos(int pos) {
        _secondPos = pos;
    }

    /** The node drawn for n: n, or the outermost collapsed big node holding it. */
    static GraphicalNode shownNode(GraphicalNode n) {
        GraphicalNode shown = n;
        for (Node p = n.getNodeRef().getParentBigNodeRef(); p != null; p = p.getParentBigNodeRef())
            try {
                GraphicalNode gp = (GraphicalNode) p.getGraphicalRepRef(n.getGraphicalContainerId());
                if (!gp.isExpanded())
                    shown = gp;
            } catch (ItemNotFoundXcp xcp) {
                // not in this map
            }
        return shown;
    }

    /** The line's points, ends included. */
    private Point[] points(DrawingContext ctx) {
        GraphicalNode a = shownNode(_first), b = shownNode(_second);
        Point[] p = new Point[_ctrlPts.size() + 2];
        for (int i = 0; i < _ctrlPts.size(); i++)
            p[i + 1] = new Point((Point) _ctrlPts.get(i));
        p[0] = a.getConnectionPoint(ctx, a == _first ? _firstPos : 0);
        p[p.length - 1] = b.getConnectionPoint(ctx, b == _second ? _secondPos : 0);
        Point[] ends = { p[0], p[p.length - 1] };
        if (a != _first || _firstPos == 0)
            p[0] = toBorder(a.getBounds(ctx), ends[0], p.length > 2 ? p[1] : ends[1]);
        if (b != _second || _secondPos == 0)
            p[p.length - 1] = toBorder(b.getBounds(ctx), ends[1], p.length > 2 ? p[p.length - 2] : ends[0]);
        return p;
    }

    /** Where the line from c, the centre of r, to t leaves r. */
    private static Point toBorder(Rectangle r, Point c, Point t) {
        double dx = t.x - c.x, dy = t.y - c.y;
        if (r.contains(t) || (dx == 0 && dy == 0))
            return c;
        double s = Math.min(dx == 0 ? Double.MAX_VALUE : (r.width / 2.0) / Math.abs(dx),
                            dy == 0 ? Double.MAX_VALUE : (r.height / 2.0) / Math.abs(dy));
        return new Point((int) Math.round(c.x + dx * s), (int) Math.round(c.y + dy * s));
    }

    private GeneralPath path(Point[] p) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(p[0].x, p[0].y);
        int style = styleInt("line.style");
        for (int i = 1; i < p.length; i++) {
            if (style == 5) {
                gp.lineTo(p[i].x, p[i - 1].y);
                gp.lineTo(p[i].x, p[i].y);
            } else if (style == 3 && p.length > 2 && i < p.length - 1) {
                gp.quadTo(p[i].x, p[i].y, (p[i].x + p[i + 1].x) / 2f, (p[i].y + p[i + 1].y) / 2f);
            } else {
                gp.lineTo(p[i].x, p[i].y);
            }
        }
        return gp;
    }

    public Rectangle getBounds(DrawingContext ctx) {
        Rectangle r = path(points(ctx)).getBounds();
        r.grow(ARROW, ARROW);
        return r;
    }

    public boolean contains(int x, int y, DrawingContext ctx) {
        return new BasicStroke(styleInt("line.thickness") + 6).createStrokedShape(path(points(ctx))).contains(x, y);
    }

    public void paint(Graphics2D g, DrawingContext ctx) {
        Point[] p = points(ctx);
        Stroke st = styleStroke();
        if (st == null)
            return;
        g.setColor(styleColor("line.color"));
        g.setStroke(st);
        g.draw(path(p));
        g.setStroke(new BasicStroke(1));
        int dir = styleInt("direction");
        boolean both = getConnectionRef().isBidirectional() || dir == 4;
        int n = p.length;
        boolean ortho = styleInt("line.style") == 5;
        if (both || dir == 2 || (dir == 5 && _second instanceof GraphicalConcept))
            arrow(g, ortho ? new Point(p[n - 1].x, p[n - 2].y) : p[n - 2], p[n - 2], p[n - 1]);
        if (both || dir == 3)
            arrow(g, ortho ? new Point(p[1].x, p[0].y) : p[1], p[1], p[0]);
    }

    /** An arrowhead at to, pointing away from from (or from alt when from is to). */
    private static void arrow(Graphics2D g, Point from, Point alt, Point to) {
        if (from.equals(to))
            from = alt;
        if (from.equals(to))
            return;
        double a = Math.atan2(to.y - from.y, to.x - from.x);
        GeneralPath h = new GeneralPath();
        h.moveTo(to.x, to.y);
        h.lineTo((float) (to.x - ARROW * Math.cos(a - 0.4)), (float) (to.y - ARROW * Math.sin(a - 0.4)));
        h.lineTo((float) (to.x - ARROW * Math.cos(a + 0.4)), (float) (to.y - ARROW * Math.sin(a + 0.4)));
        h.closePath();
        g.fill(h);
    }
}
