package nlk.base;

import java.io.Serializable;

/**
 * A handle on one part of a resource opened for reading: its bytes are read, and the
 * handle released, by the token id (readResourceBytes, getResourceLength, releaseResourceToken).
 */
public class ResourceReader implements Serializable {
    private ObjectId _tokenId;
    private ResourceInfo _resourceInfo;

    public ResourceReader(ObjectId tokenId, ResourceInfo resourceInfo) {
        _tokenId = tokenId;
        _resourceInfo = resourceInfo;
    }

    public ObjectId getTokenId() {
        return _tokenId;
    }

    public ResourceInfo getResourceInfo() {
        return _resourceInfo;
    }
}
