package nlk.resourceTracker.gui.entryTable.entryTableFilter;

import java.util.Vector;

import nlk.resourceTracker.gui.entryTable.EntryTableModel;

public class ShowAllResourcesEntryTableFilter implements EntryTableFilter {

    /** Reference to the table model for which the filter is to be created. */
    private EntryTableModel _model = null;
    
    /** Creates a new instance of a filter for a given table model. */
    public ShowAllResourcesEntryTableFilter(EntryTableModel model) {
        _model = model;
    }

    /**
     * Adds all table entries, unfiltered, to the view set.
     */
    public void filter() {
        Vector entries = _model.getTableData();
        // Copying into a new Vector keeps later changes to the view list from altering the table
        // data list. The entries themselves are shared.
        Vector results = new Vector(entries); 
        _model.setViewData(results);
    }
}
