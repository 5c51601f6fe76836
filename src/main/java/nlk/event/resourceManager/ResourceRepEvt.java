package nlk.event.resourceManager;

import core.event.ModuleEvt;
import nlk.exception.resio.ResioXcp;

/** The resource manager's reply: the failure, if any, besides what the reply of each request carries. */
public class ResourceRepEvt extends ModuleEvt {
    public ResioXcp _exception;
}
