package core.event;

import core.base.CorePopup;

/** Sent before a popup is shown, so that modules can vote on its items. */
public class PopupOpeningEvt extends ModuleEvt {
    public CorePopup _corePopup;

    public PopupOpeningEvt() {
    }

    public PopupOpeningEvt(CorePopup corePopup) {
        _corePopup = corePopup;
    }
}
