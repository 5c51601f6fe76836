/*
 * The Vector field is left null by the constructor; whoever posts the event fills _vEntities.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Entities were added. */
public class CMapVectorOfEntitiesAddedEvt extends CMapEntityAddedEvt {
    public Vector _vEntities;

    public CMapVectorOfEntitiesAddedEvt(Module m) {
        super(m);
    }
}
