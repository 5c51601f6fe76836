package nlk.resourceTracker.gui.entryTable.entryTableFilter;

import java.util.Vector;

import nlk.resourceTracker.data.TrackedEntry;
import nlk.resourceTracker.gui.entryTable.EntryTableModel;

public class ShowUnusedResourcesEntryTableFilter implements EntryTableFilter {
    
    /** Reference to the table model for which the filter is to be created. */
    private EntryTableModel _model = null;
    
    /** Creates a new instance of a filter for a given table model. */
    public ShowUnusedResourcesEntryTableFilter(EntryTableModel model) {
        _model = model;
    }
    
    /**
     * Carries out the filtering of unused resources: only entries that
     * have no incoming links are added to the view set.
     */
    public void filter() {
        
        int size;
        
        TrackedEntry thisTE = null;
        
        Vector entries = _model.getTableData();
        
        size = entries.size();
        // Capacity is sized for the case where every entry is unused.
        Vector results = new Vector(size);
        
        // Keeps table order. Entries with zero incoming links pass, the same test that puts the
        // warning icon in column 0.
        for (int i = 0; i < size; i++) {
            
            thisTE = (TrackedEntry) entries.elementAt(i);
                
            if (thisTE.getInLinkNum() == 0) {
                results.add(thisTE);
            }
        }
        _model.setViewData(results);
    }
}
