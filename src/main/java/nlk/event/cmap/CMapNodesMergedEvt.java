/*
 * Merge notice with undo events; it has only the implicit constructor, so no module is passed.
 */
package nlk.event.cmap;

import java.util.Vector;

/** Nodes were merged. */
public class CMapNodesMergedEvt extends CMapDSChangedEvt {
    public Vector _vNodesMerged;
}
