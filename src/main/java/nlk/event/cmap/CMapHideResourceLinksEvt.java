/*
 * Field-less request extending CMapEvt; CMapShowResourceLinksEvt is its counterpart.
 */
package nlk.event.cmap;

import core.base.Module;

/** Hides the links popup. */
public class CMapHideResourceLinksEvt extends CMapEvt {
    public CMapHideResourceLinksEvt() {
    }

    public CMapHideResourceLinksEvt(Module m) {
        super(m);
    }
}
