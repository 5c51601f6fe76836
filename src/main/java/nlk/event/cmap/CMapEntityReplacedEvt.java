/*
 * Change notice pairing the inherited _ge with its replacement in _geNew, plus undo events.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** An entity was replaced. */
public class CMapEntityReplacedEvt extends CMapDSChangedEvt {
    public GraphicalEntity _geNew;

    /**
     * The only constructor, so a module is always given.
     */
    public CMapEntityReplacedEvt(Module m) {
        super(m);
    }
}
