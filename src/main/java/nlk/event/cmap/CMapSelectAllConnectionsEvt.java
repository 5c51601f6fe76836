package nlk.event.cmap;

/** Selects all the connections. */
public class CMapSelectAllConnectionsEvt extends CMapSelectEntityEvt {
}
