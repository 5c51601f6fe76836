package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** An entity was shown smartly. */
public class CMapEntitySmartlyShownEvt extends CMapEntityVisibilityModifiedEvt {
    public Vector _vEntities;

    public CMapEntitySmartlyShownEvt() {
    }

    public CMapEntitySmartlyShownEvt(Module m) {
        super(m);
    }
}
