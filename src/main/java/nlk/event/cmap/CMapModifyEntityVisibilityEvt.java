/*
 * Base of the hide, show and smart visibility requests, all sharing one flag.
 */
package nlk.event.cmap;

import core.base.Module;

/** Shows or hides the entity. */
public class CMapModifyEntityVisibilityEvt extends CMapEvt {
    /**
     * False unless set.
     */
    public boolean _visible;

    public CMapModifyEntityVisibilityEvt() {
    }

    public CMapModifyEntityVisibilityEvt(Module m) {
        super(m);
    }
}
