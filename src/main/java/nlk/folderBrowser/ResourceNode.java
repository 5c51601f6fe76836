package nlk.folderBrowser;

import nlk.base.ResourceInfo;

/** A resource (a cmap, a file) in a folder. */
public class ResourceNode extends ViewNode {
    private final ResourceInfo _resourceInfo;

    public ResourceNode(ResourceInfo resourceInfo) {
        super(resourceInfo.getResourceName());
        _resourceInfo = resourceInfo;
    }

    public ResourceInfo getResourceInfo() {
        return _resourceInfo;
    }

    public boolean isLeaf() {
        return true;
    }
}
