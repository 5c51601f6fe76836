/*
 * Reports a centered viewport and keeps a reference to the centering request it answers.
 */
package nlk.event.cmap;

import core.base.Module;

/** The viewport was centered. */
public class CMapCenteredViewPortEvt extends CMapEvt {
    public CMapCenterViewPortEvt _centerViewPortRequestingEvt;

    public CMapCenteredViewPortEvt() {
    }

    public CMapCenteredViewPortEvt(Module m) {
        super(m);
    }
}
