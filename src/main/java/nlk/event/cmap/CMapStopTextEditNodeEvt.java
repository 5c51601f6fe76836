/*
 * Field-less request extending CMapEvt; unlike the start event, it carries no key event.
 */
package nlk.event.cmap;

import core.base.Module;

/** Ends the text edit. */
public class CMapStopTextEditNodeEvt extends CMapEvt {
    public CMapStopTextEditNodeEvt() {
    }

    public CMapStopTextEditNodeEvt(Module m) {
        super(m);
    }
}
