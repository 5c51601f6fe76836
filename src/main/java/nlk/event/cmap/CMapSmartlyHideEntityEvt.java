package nlk.event.cmap;

/** Hides the entity with what depends on it. */
public class CMapSmartlyHideEntityEvt extends CMapModifyEntityVisibilityEvt {
}
