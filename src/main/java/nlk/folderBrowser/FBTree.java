package nlk.folderBrowser;

import java.awt.Component;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

import nlk.util.IconMapper;

/** The tree of a Views window: My Cmaps and the places, with their folders and resources, each with its type's icon. */
public class FBTree extends JTree {
    public FBTree(ViewNode root) {
        super(new DefaultTreeModel(root));
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                    int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                if (value instanceof ResourceNode)
                    setIcon(IconMapper.getResourceIcon(((ResourceNode) value).getResourceInfo()));
                return this;
            }
        });
    }
}
