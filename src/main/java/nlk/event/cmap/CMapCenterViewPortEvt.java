/*
 * Asks a map component to center its viewport on a point. The full constructor sets the component
 * and coordinates; the empty one leaves them unset.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.util.CMapComponent;

/** Centers the map's viewport on the point. */
public class CMapCenterViewPortEvt extends CMapEvt {
    public int _x;
    public int _y;

    public CMapCenterViewPortEvt() {
    }

    public CMapCenterViewPortEvt(Module m, CMapComponent comp, int x, int y) {
        super(m);
        _cmapComp = comp;
        _x = x;
        _y = y;
    }
}
