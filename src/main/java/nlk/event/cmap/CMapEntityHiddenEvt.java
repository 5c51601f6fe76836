package nlk.event.cmap;

/** An entity was hidden. */
public class CMapEntityHiddenEvt extends CMapEntityVisibilityModifiedEvt {
}
