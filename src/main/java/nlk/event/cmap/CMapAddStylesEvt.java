/*
 * Carries a style sheet of values to add to an entity, plus a flag that its handler reads.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.StyleSheet;

/** Adds styles to the entity. */
public class CMapAddStylesEvt extends CMapEvt {
    public StyleSheet _styles;
    public boolean _bModifyDefault;

    public CMapAddStylesEvt() {
    }

    public CMapAddStylesEvt(Module m) {
        super(m);
    }
}
