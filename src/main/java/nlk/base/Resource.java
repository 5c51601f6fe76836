package nlk.base;

import java.io.Serializable;

/** Content stored in a place, described by its ResourceInfo. */
public interface Resource extends Serializable {
    ResourceInfo getResourceInfoRef();
}
