package nlk.event.cmap;

/** An entity was shown. */
public class CMapEntityShownEvt extends CMapEntityVisibilityModifiedEvt {
}
