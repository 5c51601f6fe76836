/*
 * Request holding the StyleSheet to remove; unlike the removed notice it has no default flag.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.StyleSheet;

/** Removes styles from the entity. */
public class CMapRemoveStylesEvt extends CMapEvt {
    /**
     * Null until set.
     */
    public StyleSheet _styles;

    public CMapRemoveStylesEvt() {
    }

    public CMapRemoveStylesEvt(Module m) {
        super(m);
    }
}
