package nlk.base;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ResourceToken;
import nlk.resourceManager.ResourceManagerMod;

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

    // Reading in the program that holds the place (PrivServer), as its indexer does.
    private ResourceToken token() throws ResioXcp {
        ResourceToken t = PrivServer.getPrivServer().getResourceToken(_tokenId);
        if (t == null)
            throw new ResioXcp(39, "no such token: " + _tokenId);
        return t;
    }

    public URL getURLToResource() throws MalformedURLException {
        try {
            return token().getFile().toURI().toURL();
        } catch (ResioXcp e) {
            return null;
        }
    }

    public long getResourceLength() throws ResioXcp {
        return PrivServer.getPrivServer().getResourceLength(_tokenId);
    }

    // A client that got this reader from another place's server reads through that server.
    private ServerInfo _place;
    private String _user, _password;

    public void setPlace(ServerInfo place, String user, String password) {
        _place = place;
        _user = user;
        _password = password;
    }

    /** The stored object (a ConceptMap, Annotations, ...) of this part. */
    public Object readResource() throws ResioXcp {
        try {
            InputStream in;
            if (_place != null) {
                in = new ByteArrayInputStream(readResourceBytes());
            } else {
                in = new FileInputStream(token().getFile());
            }
            try {
                Object ret = new SerializingObjectFreezer(in).loadObject();
                if (ret instanceof ConceptMap) // a map carries the info of where it is read from, not the one stored in it
                    ((ConceptMap) ret).setResourceInfoRef(_resourceInfo);
                return ret;
            } finally {
                in.close();
            }
        } catch (ResioXcp e) {
            throw e;
        } catch (Exception e) {
            throw new ResioXcp(0, e);
        }
    }

    /** The bytes of this part as stored (a text, a page, a file of another kind). */
    public byte[] readResourceBytes() throws ResioXcp {
        if (_place == null)
            return PrivServer.getPrivServer().readResourceBytes(_tokenId);
        byte[] ret = (byte[]) ResourceManagerMod.call(_place, _user, _password, "readResourceBytes", "token.id", _tokenId);
        ResourceManagerMod.call(_place, _user, _password, "releaseResourceToken", "token.id", _tokenId);
        return ret;
    }

    /** Readers of the resource's other parts, by part name. */
    public Hashtable getSecondaryResourceReaders() {
        Hashtable ret = new Hashtable();
        try {
            ResourceToken t = token();
            PrivServer ps = PrivServer.getPrivServer();
            for (Enumeration e = ps.getResourceParts(t.getResourceId()).keys(); e.hasMoreElements();) {
                String part = (String) e.nextElement();
                if (part.length() > 0)
                    ret.put(part, ps.getResourceReader(t.getFolderId(), t.getResourceId(), part));
            }
        } catch (ResioXcp e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void closeResource() {
        PrivServer.getPrivServer().releaseResourceToken(_tokenId);
    }
}
