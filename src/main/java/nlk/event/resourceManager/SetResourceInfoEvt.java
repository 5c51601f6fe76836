/*
 * A ResourceEvt that adds the new ResourceInfo to apply; the constructor stores the ids and
 * account through the base class, then keeps the given info as it is.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.util.ProgressReporter;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/** Changes a resource's info (name, description, properties). */
public class SetResourceInfoEvt extends ResourceEvt {
    public ResourceInfo _resourceInfo;

    public SetResourceInfoEvt(Module module, ObjectId serverId, ObjectId projectId, ObjectId resourceId, ResourceInfo resourceInfo, String user, String password, ProgressReporter progress) {
        super(module, serverId, projectId, resourceId, user, password);
        _resourceInfo = resourceInfo;
    }
}
