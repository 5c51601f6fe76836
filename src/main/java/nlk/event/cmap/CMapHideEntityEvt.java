package nlk.event.cmap;

/** Hides the entity. */
public class CMapHideEntityEvt extends CMapModifyEntityVisibilityEvt {
}
