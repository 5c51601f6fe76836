package nlk.event.resourceManager;

import core.base.Module;
import core.util.ProgressReporter;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;

/** Stores a resource (a cmap) in a folder: a new one, or over the one of its info's id. */
public class SaveResourceEvt extends ResourceEvt {
    public ResourceInfo _resourceInfo;
    public Resource _resource;

    public SaveResourceEvt(Module module, ObjectId serverId, ObjectId projectId, ResourceInfo resourceInfo, String user, String password, Resource resource, ProgressReporter progress, boolean overwrite) {
        super(module, serverId, projectId, null, user, password);
        _resourceInfo = resourceInfo;
        _resource = resource;
    }
}
