package nlk.resourceTracker.gui.entryTable.entryTableFilter;

import java.util.Vector;

import nlk.resourceTracker.data.TrackedEntry;
import nlk.resourceTracker.gui.entryTable.EntryTableModel;

public class ShowDuplicateResourcesEntryTableFilter implements EntryTableFilter {
    
    /** Reference to the table model for which the filter is to be created. */
    private EntryTableModel _model = null;
    
    /** Creates a new instance of a filter for a given table model. */
    public ShowDuplicateResourcesEntryTableFilter(EntryTableModel model) {
        _model = model;
    }

    /**
     * Carries out the filtering of duplicates: tracked entries that
     * correspond to resources of the same name and media
     * type. Adds each such entry once to the view set.
     */
    public void filter() {
        
        int size;
            
        Vector entries = _model.getTableData();
            
        size = entries.size();
        Vector results = new Vector(size);
            
        TrackedEntry thisTE = null;
        TrackedEntry thatTE = null;

        String thisResourceName = null;
        String thatResourceName = null;

        String thisResourceMIMEType = null;
        String thatResourceMIMEType = null;
            
        // Compares every pair once. The outer loop stops one short because the last entry has no
        // later partner, so zero or one entries give an empty view.
        for (int i = 0; i < size - 1; i++) {
                
            thisTE = (TrackedEntry) entries.elementAt(i);
                
            thisResourceName =
                thisTE.getResourceInfo().getResourceName();
            thisResourceMIMEType =
                thisTE.getResourceInfo().getResourceMIMETypeRef().toString();
                
            for (int j = i + 1; j < size; j++) {
                    
                thatTE = (TrackedEntry) entries.elementAt(j);
    
                thatResourceName =    
                    thatTE.getResourceInfo().getResourceName();
                thatResourceMIMEType =
                    thatTE.getResourceInfo().getResourceMIMETypeRef().toString();
    
                // Names and MIME type strings must match exactly, case included. Example: A(x,
                // png), B(y, png), C(x, png) yields [A, C].
                if ((thisResourceName.equals(thatResourceName)) && 
                    (thisResourceMIMEType.equals(thatResourceMIMEType))) {
                    
                    // The contains checks stop an entry appearing twice when it matches several
                    // others. View order follows the order of first match.
                    if (!results.contains(thisTE)) {results.add(thisTE);}
                    if (!results.contains(thatTE)) {results.add(thatTE);}
                }
            }
        }
        _model.setViewData(results);
    }
}
