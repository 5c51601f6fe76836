package nlk.util;

import java.util.Hashtable;

/** Told of the selection changes made on a map component (selection name -> entities changed). */
public interface CMapUpdateListener {
    void selectionChanged(CMapComponent cmcRef, Hashtable selTable);
}
