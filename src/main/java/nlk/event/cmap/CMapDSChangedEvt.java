package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** A change of the map was made; the undo events, replayed last to first, take it back. */
public class CMapDSChangedEvt extends CMapEvt {
    public Vector _undoEvents = new Vector();
    public boolean _bTransient;

    public CMapDSChangedEvt() {
    }

    public CMapDSChangedEvt(Module m) {
        super(m);
    }
}
