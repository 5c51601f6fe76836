/*
 * Removal counterpart of CMapEntityStylesAddedEvt, with the same two fields and undo events.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.StyleSheet;

/** Styles were removed. */
public class CMapEntityStylesRemovedEvt extends CMapDSChangedEvt {
    public StyleSheet _styles;
    public boolean _bModifyDefault;

    /**
     * The only constructor; a module is required.
     */
    public CMapEntityStylesRemovedEvt(Module m) {
        super(m);
    }
}
