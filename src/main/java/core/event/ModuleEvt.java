package core.event;

import core.base.BaseEvt;
import core.base.Module;

/** The base of the events that modules post to each other through Core. */
public class ModuleEvt extends BaseEvt {
    public ModuleEvt() {
    }

    public ModuleEvt(Module originatingModule) {
        super(originatingModule);
    }
}
