package nlk.resourceTracker.gui.entryTable;

import java.awt.dnd.DragGestureEvent;
import java.util.Vector;

import nlk.resourceTracker.data.TrackedEntry;
import nlk.resourceTracker.data.TransferableTrackedEntry;

/**
 * Drags the selected row as a TransferableTrackedEntry.
 */
public class TrackedEntryDragGestureListener extends EntryDragGestureListner {

	/**
	 * Constructor: Default
	 *
	 */
	public TrackedEntryDragGestureListener(EntryTable table) {
		super(table);
	}
	
	/**
	 * Invoked when a drag operation is recognized by the EntryTable
	 * so a Transferable can be created and transfer operations can take place.
	 * 
	 * @param DragGestureEvent event 
	 */
	public void dragGestureRecognized(DragGestureEvent event) {
		int originRow = _entryTable.getSelectedRow();
		Vector viewData = _entryTable.getViewData();
		// The selected view row is converted through the sorter. Single selection guarantees there
		// is only one row.
		int modelIndex = _entryTable.getModelIndex(originRow);
		
		TrackedEntry entry = (TrackedEntry) viewData.get(modelIndex);
		
		TransferableTrackedEntry transferable = new TransferableTrackedEntry(entry);
		
		if(transferable == null){
			System.out.println("Transferable is null!");
			return;
		}
    // A null cursor leaves the choice to the drag source. This listener also receives the source
    // events that drive the cursor feedback.
    event.startDrag(null, transferable, this);
	}
}
