package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Sets a node's text and local styles. */
public class CMapModifyEntityTextEvt extends CMapEvt {
    public String _text;
    public Vector _localStyles;

    public CMapModifyEntityTextEvt() {
    }

    public CMapModifyEntityTextEvt(Module m) {
        super(m);
    }
}
