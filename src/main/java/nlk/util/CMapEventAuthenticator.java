package nlk.util;

import nlk.event.cmap.CMapEvt;

/** Decides, in edit mode 4, which requests may change a map. */
public interface CMapEventAuthenticator {
    boolean isEventAllowed(CMapEvt evt);
}
