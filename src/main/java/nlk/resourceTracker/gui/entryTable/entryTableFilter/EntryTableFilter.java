package nlk.resourceTracker.gui.entryTable.entryTableFilter;

/** Computes the view data of an entry table model from its data. */
public interface EntryTableFilter {
    void filter();
}
