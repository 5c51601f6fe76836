package nlk.folderBrowser;

import nlk.base.ResourceInfo;

/** A folder of a place; the root folder of My Cmaps is one too. */
public class FolderNode extends ViewNode {
    private final ResourceInfo _resourceInfo;

    public FolderNode(ResourceInfo resourceInfo, String label) {
        super(label);
        _resourceInfo = resourceInfo;
    }

    public ResourceInfo getResourceInfo() {
        return _resourceInfo;
    }

    public String getLabel() {
        return (String) getUserObject();
    }
}
