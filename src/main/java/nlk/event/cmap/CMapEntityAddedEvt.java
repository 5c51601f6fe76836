/*
 * Extends CMapDSChangedEvt, so it carries undo events; linking phrases, resource groups and
 * resource links have subclasses.
 */
package nlk.event.cmap;

import core.base.Module;

/** An entity was added. */
public class CMapEntityAddedEvt extends CMapDSChangedEvt {
    public CMapEntityAddedEvt() {
    }

    public CMapEntityAddedEvt(Module m) {
        super(m);
    }
}
