package nlk.base;

import java.io.Serializable;

/** Points at a resource: its server, its folder (project) and its own id. */
public class ResourceReference implements Serializable {
    private ObjectId _serverId;
    private ObjectId _projectId;
    private ObjectId _resourceId;

    public ResourceReference(ObjectId serverId, ObjectId projectId, ObjectId resourceId) {
        _serverId = serverId;
        _projectId = projectId;
        _resourceId = resourceId;
    }

    public ObjectId getServerId() {
        return _serverId;
    }

    public ObjectId getProjectId() {
        return _projectId;
    }

    public ObjectId getResourceId() {
        return _resourceId;
    }
}
