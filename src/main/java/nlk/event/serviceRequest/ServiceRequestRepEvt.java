package nlk.event.serviceRequest;

import core.event.ModuleEvt;

/** The reply to a ServiceRequestEvt; _exception is set when the request failed. */
public class ServiceRequestRepEvt extends ModuleEvt {
    public Exception _exception;

    public ServiceRequestRepEvt() {
    }
}
