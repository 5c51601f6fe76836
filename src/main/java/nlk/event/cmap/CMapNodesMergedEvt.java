package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Nodes were merged. */
public class CMapNodesMergedEvt extends CMapDSChangedEvt {
    public Vector _vNodesMerged;

    public CMapNodesMergedEvt() {
    }

    public CMapNodesMergedEvt(Module m) {
        super(m);
    }
}
