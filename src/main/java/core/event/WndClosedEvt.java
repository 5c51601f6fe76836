/*
 * Posted by Core.destroyWnd once the window is disposed, carrying that window.
 */
package core.event;

import core.base.CoreWnd;

public class WndClosedEvt extends ModuleEvt {
    public CoreWnd _coreWnd;

    public WndClosedEvt() {
    }

    public WndClosedEvt(CoreWnd coreWnd) {
        _coreWnd = coreWnd;
    }
}
