/*
 * Request carrying a Vector of nodes to fold into the inherited entity.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Merges the nodes into _ge. */
public class CMapMergeNodesEvt extends CMapEvt {
    /**
     * Raw Vector, null until set.
     */
    public Vector _vNodesToMerge;

    public CMapMergeNodesEvt() {
    }

    public CMapMergeNodesEvt(Module m) {
        super(m);
    }
}
