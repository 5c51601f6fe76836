package nlk.folderBrowser;

import javax.swing.tree.DefaultMutableTreeNode;

import nlk.base.ResourceInfo;

/** A node of the Views tree, labelled by its user object; its children are fetched when it is first expanded. */
public class ViewNode extends DefaultMutableTreeNode {
    boolean _loaded;

    public ViewNode(String label) {
        super(label);
    }

    /** The folder or resource the node stands for; null when not known. */
    public ResourceInfo getResourceInfo() {
        return null;
    }

    public boolean isLeaf() {
        return false;
    }
}
