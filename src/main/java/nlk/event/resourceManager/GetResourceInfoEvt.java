/*
 * A ResourceEvt with nothing added: the constructor hands the server, folder and resource ids and
 * the account straight to the base class.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.util.ProgressReporter;
import nlk.base.ObjectId;

/** Asks for a resource's info. */
public class GetResourceInfoEvt extends ResourceEvt {
    public GetResourceInfoEvt(Module module, ObjectId serverId, ObjectId projectId, ObjectId resourceId, String user, String password, ProgressReporter progress) {
        super(module, serverId, projectId, resourceId, user, password);
    }
}
