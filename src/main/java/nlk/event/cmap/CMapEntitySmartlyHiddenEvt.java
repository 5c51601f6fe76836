package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** An entity was hidden smartly. */
public class CMapEntitySmartlyHiddenEvt extends CMapEntityVisibilityModifiedEvt {
    public Vector _vEntities;

    public CMapEntitySmartlyHiddenEvt() {
    }

    public CMapEntitySmartlyHiddenEvt(Module m) {
        super(m);
    }
}
