package nlk.event.cmap;

import core.base.Module;
import java.awt.event.KeyEvent;

/** Starts editing the node's text in place; _kevt is the key that started it, or null. */
public class CMapStartTextEditNodeEvt extends CMapEvt {
    public KeyEvent _kevt;

    public CMapStartTextEditNodeEvt() {
    }

    public CMapStartTextEditNodeEvt(Module m) {
        super(m);
    }
}
