package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.ObjectId;

/** A request to the resource manager about a resource of a place (server, folder, resource ids), with the account to use. */
public class ResourceEvt extends ModuleEvt {
    public ObjectId _serverId, _projectId, _resourceId;
    public String _user, _password;

    public ResourceEvt() {
    }

    public ResourceEvt(Module module, ObjectId serverId, ObjectId projectId, ObjectId resourceId, String user, String password) {
        super(module);
        _serverId = serverId;
        _projectId = projectId;
        _resourceId = resourceId;
        _user = user;
        _password = password;
    }
}
