package nlk.event.linkvalidator;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.ResourceInfo;

/** Asks a link validator module to check the links of a cmap (no such module is loaded: nothing reads the cmap). */
public class ValidateLinksEvt extends ModuleEvt {

    public ValidateLinksEvt(Module module, ResourceInfo cmapInfo) {
        super(module);
    }
}
