package nlk.util.resourceChoosers;

import nlk.base.ResourceLink;

/** A resource link being dragged onto a map, with the key of the resource group it goes into. */
public class LinkEntry {
    private final ResourceLink _resourceLink;
    private final String _resourceGroupKey;

    public LinkEntry(ResourceLink resourceLink, String resourceGroupKey) {
        _resourceLink = resourceLink;
        _resourceGroupKey = resourceGroupKey;
    }

    public ResourceLink getResourceLink() {
        return _resourceLink;
    }

    public String getResourceGroupKey() {
        return _resourceGroupKey;
    }
}
