/*
 * Has no constructor of its own; _vEntities starts null.
 */
package nlk.event.cmap;

import java.util.Vector;

/** Entities were hidden. */
public class CMapVectorOfEntitiesHiddenEvt extends CMapEntityVisibilityModifiedEvt {
    public Vector _vEntities;
}
