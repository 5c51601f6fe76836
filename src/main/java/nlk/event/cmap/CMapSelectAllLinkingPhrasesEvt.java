package nlk.event.cmap;

/** Selects all the linking phrases. */
public class CMapSelectAllLinkingPhrasesEvt extends CMapSelectEntityEvt {
}
