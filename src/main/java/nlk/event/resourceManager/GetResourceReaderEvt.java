/*
 * A ResourceEvt that adds no fields of its own: each of its two constructors passes the server,
 * folder and resource ids and the user and password to the base, which stores them in the public
 * fields the resource manager reads.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.util.ProgressReporter;
import nlk.base.ObjectId;

/** Asks for a reader of a resource's main part. */
public class GetResourceReaderEvt extends ResourceEvt {
    public GetResourceReaderEvt(Module module, ObjectId serverId, ObjectId projectId, ObjectId resourceId, String user,
            String password, ProgressReporter progress) {
        super(module, serverId, projectId, resourceId, user, password);
    }

    public GetResourceReaderEvt(Module module, ObjectId serverId, ObjectId projectId, ObjectId resourceId, String viewHint,
            String user, String password, ProgressReporter progress) {
        super(module, serverId, projectId, resourceId, user, password);
    }
}
