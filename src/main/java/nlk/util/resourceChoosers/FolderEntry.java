package nlk.util.resourceChoosers;

import java.awt.datatransfer.DataFlavor;
import java.util.Vector;

/** Folders and resources dragged from a chooser: their flavor, a Vector of entries. */
public class FolderEntry {
    public static final DataFlavor FOLDER_ENTRIES_FLAVOR = new DataFlavor(Vector.class, "FolderEntries");
}
