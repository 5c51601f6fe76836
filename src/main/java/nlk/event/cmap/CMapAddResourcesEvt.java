package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;
import nlk.base.GraphicalEntity;
import nlk.util.CMapComponent;

/** Links the entries (files or resources) to the node as a resource group. */
public class CMapAddResourcesEvt extends CMapEvt {
    public Vector _entries;
    public GraphicalEntity _geAddTo;

    public CMapAddResourcesEvt() {
    }

    public CMapAddResourcesEvt(Module m, Vector entries, GraphicalEntity geAddTo, CMapComponent comp) {
        super(m);
        _entries = entries;
        _geAddTo = geAddTo;
        _cmapComp = comp;
    }
}
