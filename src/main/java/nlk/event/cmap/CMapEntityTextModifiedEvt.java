/*
 * Change notice holding the new text and local styles, the same pair the request
 * CMapModifyEntityTextEvt carries.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** A node's text was changed. */
public class CMapEntityTextModifiedEvt extends CMapDSChangedEvt {
    public String _text;
    /**
     * Raw Vector whose element type is not fixed here; null unless set.
     */
    public Vector _localStyles;

    public CMapEntityTextModifiedEvt() {
    }

    public CMapEntityTextModifiedEvt(Module m) {
        super(m);
    }
}
