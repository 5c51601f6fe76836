/*
 * Request with two flags governing a big node's expand or collapse.
 */
package nlk.event.cmap;

import core.base.Module;

/** Expands or collapses a big node. */
public class CMapExpandShrinkBigNode extends CMapEvt {
    /**
     * False unless set.
     */
    public boolean _bExpand;
    /**
     * Starts true, unlike the other flag, so a sender must clear it explicitly.
     */
    public boolean _bRepaintRequested = true;

    public CMapExpandShrinkBigNode() {
    }

    public CMapExpandShrinkBigNode(Module m) {
        super(m);
    }
}
