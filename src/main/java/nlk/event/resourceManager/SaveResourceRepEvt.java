package nlk.event.resourceManager;

import nlk.base.ResourceInfo;

public class SaveResourceRepEvt extends ResourceRepEvt {
    /** The info of the stored resource, with its id. */
    public ResourceInfo _resourceInfo;
}
