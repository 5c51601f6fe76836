package nlk.event.cmap;

import java.util.Vector;

/** Merges the nodes into _ge. */
public class CMapMergeNodesEvt extends CMapEvt {
    public Vector _vNodesToMerge;
}
