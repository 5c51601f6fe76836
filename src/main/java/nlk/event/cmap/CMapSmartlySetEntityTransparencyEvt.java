package nlk.event.cmap;

/** Sets the entity's transparency with what depends on it. */
public class CMapSmartlySetEntityTransparencyEvt extends CMapModifyEntityTransparencyEvt {
}
