/*
 * Change notice carrying the added StyleSheet and undo events; it matches
 * CMapEntityStylesRemovedEvt field for field.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.StyleSheet;

/** Styles were added. */
public class CMapEntityStylesAddedEvt extends CMapDSChangedEvt {
    public StyleSheet _styles;
    /**
     * False unless a sender sets it.
     */
    public boolean _bModifyDefault;

    public CMapEntityStylesAddedEvt(Module m) {
        super(m);
    }
}
