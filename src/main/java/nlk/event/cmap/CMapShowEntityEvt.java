package nlk.event.cmap;

/** Shows the entity. */
public class CMapShowEntityEvt extends CMapModifyEntityVisibilityEvt {
}
