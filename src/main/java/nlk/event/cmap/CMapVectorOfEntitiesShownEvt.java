/*
 * Uses the default constructor; the poster sets _vEntities afterward.
 */
package nlk.event.cmap;

import java.util.Vector;

/** Entities were shown. */
public class CMapVectorOfEntitiesShownEvt extends CMapEntityVisibilityModifiedEvt {
    public Vector _vEntities;
}
