/*
 * Posted through Core.wndOpened from the window's windowOpened listener, carrying the window.
 */
package core.event;

import core.base.CoreWnd;

public class WndOpenedEvt extends ModuleEvt {
    public CoreWnd _coreWnd;

    public WndOpenedEvt() {
    }

    public WndOpenedEvt(CoreWnd coreWnd) {
        _coreWnd = coreWnd;
    }
}
