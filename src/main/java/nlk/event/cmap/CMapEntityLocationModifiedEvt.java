/*
 * Change notice with the entity's new position, extending CMapDSChangedEvt so it carries undo
 * events.
 */
package nlk.event.cmap;

import core.base.Module;

/** An entity was moved. */
public class CMapEntityLocationModifiedEvt extends CMapDSChangedEvt {
    /**
     * New location as ints, 0 unless set.
     */
    public int _x;
    public int _y;

    public CMapEntityLocationModifiedEvt() {
    }

    public CMapEntityLocationModifiedEvt(Module m) {
        super(m);
    }
}
