/*
 * Selection notice under CMapEntitySelectionEvt, not a data change, so it carries no undo list.
 */
package nlk.event.cmap;

import core.base.Module;

/** An entity was selected. */
public class CMapEntitySelectedEvt extends CMapEntitySelectionEvt {
    public CMapEntitySelectedEvt() {
    }

    public CMapEntitySelectedEvt(Module m) {
        super(m);
    }
}
