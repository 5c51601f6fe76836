package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;
import nlk.util.CMapEventAuthenticator;

/** Sets the edit mode of a map: 0 free, 3 listed modules only, 4 as the authenticator says, other non-zero read-only. */
public class CMapSetMapEditModeEvt extends CMapEvt {
    public int _editMode;
    public Vector _moduleList;
    public CMapEventAuthenticator _evtAuthenticator;

    public CMapSetMapEditModeEvt() {
    }

    public CMapSetMapEditModeEvt(Module m) {
        super(m);
    }
}
