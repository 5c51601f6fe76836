/*
 * A resource reply that also carries the ResourceReader obtained.
 */
package nlk.event.resourceManager;

import nlk.base.ResourceReader;

public class GetResourceReaderRepEvt extends ResourceRepEvt {
    public ResourceReader _resourceReader;
}
