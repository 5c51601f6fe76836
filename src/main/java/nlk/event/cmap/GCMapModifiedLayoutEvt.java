package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalConceptMap;

/** The layout of a map shown in no component was changed. */
public class GCMapModifiedLayoutEvt extends CMapEvt {
    public GraphicalConceptMap _gcmap;
    public CMapModifyLayoutEvt _modifyLayoutRequestingEvt;

    public GCMapModifiedLayoutEvt(Module m) {
        super(m);
    }
}
