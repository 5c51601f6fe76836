/*
 * A resource reply that also carries the fetched ResourceInfo.
 */
package nlk.event.resourceManager;

import nlk.base.ResourceInfo;

public class GetResourceInfoRepEvt extends ResourceRepEvt {
    public ResourceInfo _resourceInfo;
}
