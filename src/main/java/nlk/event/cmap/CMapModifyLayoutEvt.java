package nlk.event.cmap;

import core.base.Module;
import nlk.autolayout.RestoreInfoCMapLayout;
import nlk.base.GraphicalConceptMap;
import nlk.util.CMapComponent;

/** Applies a layout to the map; with the previous layout it can be undone. */
public class CMapModifyLayoutEvt extends CMapEvt {
    public GraphicalConceptMap _gcmap;
    public RestoreInfoCMapLayout _newLayout;
    public RestoreInfoCMapLayout _prvLayout;

    public CMapModifyLayoutEvt() {
    }

    /** The request that puts newLayout on the component's map; prvLayout is the one it replaces. */
    public CMapModifyLayoutEvt(Module m, CMapComponent comp, RestoreInfoCMapLayout newLayout, RestoreInfoCMapLayout prvLayout) {
        super(m);
        _cmapComp = comp;
        _gcmap = comp == null ? null : comp.getGraphicalConceptMapRef();
        _newLayout = newLayout;
        _prvLayout = prvLayout;
    }
}
