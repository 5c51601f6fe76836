package nlk.event.serviceRequest;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.ObjectId;

/** A request, in event form, to a function of a service of a server. */
public class ServiceRequestEvt extends ModuleEvt {
    private ObjectId _destination;
    private String _serviceName;
    private String _serviceFunction;

    public ServiceRequestEvt(Module source, ObjectId destination, String serviceName, String serviceFunction) {
        super(source);
        _destination = destination;
        _serviceName = serviceName;
        _serviceFunction = serviceFunction;
    }

    public String getServiceFunction() {
        return _serviceFunction;
    }
}
