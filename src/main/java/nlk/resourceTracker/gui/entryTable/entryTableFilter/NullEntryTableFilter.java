package nlk.resourceTracker.gui.entryTable.entryTableFilter;

import nlk.resourceTracker.gui.entryTable.EntryTableModel;

/**
 * A filter whose filter() does nothing, leaving the model's view data as it is.
 */
public class NullEntryTableFilter implements EntryTableFilter {

    /** Reference to the table model for which the filter is created. */
    private EntryTableModel _model = null;
    
    /** Creates a new instance of a filter for a given table model. */
    public NullEntryTableFilter(EntryTableModel model) {
        _model = model;
    }

    public void filter() {}
}
