package nlk.event.cmap;

/** Shows the entity with what depends on it. */
public class CMapSmartlyShowEntityEvt extends CMapModifyEntityVisibilityEvt {
}
