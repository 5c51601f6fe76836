/*
 * Base of the hidden, shown and smart variants; extends CMapEvt rather than CMapDSChangedEvt, so
 * it carries no undo list.
 */
package nlk.event.cmap;

import core.base.Module;

/** Visibility was changed. */
public class CMapEntityVisibilityModifiedEvt extends CMapEvt {
    /**
     * New visibility, false unless set.
     */
    public boolean _visible;

    public CMapEntityVisibilityModifiedEvt() {
    }

    public CMapEntityVisibilityModifiedEvt(Module m) {
        super(m);
    }
}
