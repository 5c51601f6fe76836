package nlk.event.cmap;

/** Detaches a resource group. */
public class CMapOrphanResourceGroupEvt extends CMapEvt {
}
