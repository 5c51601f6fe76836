/*
 * Direction request carrying one flag, unlike the field-less reverse request.
 */
package nlk.event.cmap;

import core.base.Module;

/** Makes the connection bidirectional or not. */
public class CMapSetBidirectionalValueEvt extends CMapModifyConnectionDirectionEvt {
    /**
     * False unless the sender sets it.
     */
    public boolean _bidirectional;

    public CMapSetBidirectionalValueEvt() {
    }

    public CMapSetBidirectionalValueEvt(Module m) {
        super(m);
    }
}
