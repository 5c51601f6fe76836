package nlk.event.cmap;

import core.base.Module;
import java.awt.dnd.DropTargetDropEvent;
import nlk.util.CMapComponent;

/** Something was dropped on the map, on _ge when not null. */
public class CMapDroppedObjectEvt extends CMapEvt {
    public DropTargetDropEvent _dtde;
    public CMapComponent _cmc;

    public CMapDroppedObjectEvt() {
    }

    public CMapDroppedObjectEvt(Module m) {
        super(m);
    }
}
