package nlk.event.resourceManager;

import core.base.Module;
import core.util.ProgressReporter;
import nlk.base.ObjectId;

/** Asks for the object stored in a resource (a ConceptMap for a cmap). */
public class GetResourceEvt extends ResourceEvt {
    public GetResourceEvt(Module module, ObjectId serverId, ObjectId projectId, ObjectId resourceId, String user, String password, ProgressReporter progress) {
        super(module, serverId, projectId, resourceId, user, password);
    }
}
