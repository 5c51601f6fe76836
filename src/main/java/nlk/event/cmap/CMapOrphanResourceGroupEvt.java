/*
 * Field-less request extending CMapEvt directly, with both constructor forms.
 */
package nlk.event.cmap;

import core.base.Module;

/** Detaches a resource group. */
public class CMapOrphanResourceGroupEvt extends CMapEvt {
    public CMapOrphanResourceGroupEvt() {
    }

    public CMapOrphanResourceGroupEvt(Module m) {
        super(m);
    }
}
