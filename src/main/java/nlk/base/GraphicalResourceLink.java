/*
 * Shows one resource link. It has no place of its own: it reports its group's bounds, or an empty
 * rectangle at the origin until a group is set.
 */
package nlk.base;

import java.awt.Rectangle;

/** The view of one resource link; it is shown within its group's view. */
public class GraphicalResourceLink extends GraphicalEntity {
    private static final long serialVersionUID = 1L;

    private MIMEType _mimeType;
    private GraphicalResourceGroup _group;
    private String _iconName;

    public GraphicalResourceLink(ResourceLink rl, MIMEType mt) {
        super(rl);
        _mimeType = mt;
    }

    public void setGraphicalResourceGroupRef(GraphicalResourceGroup grg) {
        _group = grg;
    }

    public void setIconName(String name) {
        _iconName = name;
    }

    public Rectangle getBounds(DrawingContext ctx) {
        return _group == null ? new Rectangle() : _group.getBounds(ctx);
    }
}
