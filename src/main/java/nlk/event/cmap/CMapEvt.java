package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/** The base of the cmap editor's events: action id, map component, selection name, entity and failure. */
public class CMapEvt extends ModuleEvt {
    /** The action id of a change that leaves nothing to undo. */
    public static final ObjectId ignoreActionId = new ObjectId();

    public ObjectId _actionId;
    public CMapComponent _cmapComp;
    public String _name;
    public GraphicalEntity _ge;
    public Exception _xcp;

    public CMapEvt() {
    }

    public CMapEvt(Module m) {
        super(m);
    }
}
