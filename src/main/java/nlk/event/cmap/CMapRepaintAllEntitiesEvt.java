package nlk.event.cmap;

/** Repaints the map. */
public class CMapRepaintAllEntitiesEvt extends CMapRepaintEntityEvt {
}
