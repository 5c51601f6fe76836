package nlk.resourceTracker.gui.entryTable;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

/**
 * Base drag source for entry tables. Subclasses decide what is transferred; this class only sets
 * the cursor while the drag is in progress.
 */
public abstract class EntryDragGestureListner implements DragSourceListener,
DragGestureListener {

	protected EntryTable _entryTable;
	
	/**
	 * Constructor: Default
	 *
	 */
	public EntryDragGestureListner(EntryTable table) {
		_entryTable = table;
	}
	
	/**
	 * Invoked when a drag operation is recognized by the EntryTable
	 * so a Transferable can be created and transfer operations can take place.
	 * 
	 * @param DragGestureEvent event 
	 */
	public abstract void dragGestureRecognized(DragGestureEvent event);
	
	/**
	 * Called on the drag source targets when a drag operation has
	 * entered valid Drop target.
	 * 
	 * @param DragSourceDragEvent event 
	 */
	public void dragEnter(DragSourceDragEvent event) {
		// getTargetActions is a bitmask, so the link cursor appears only when the target accepts
		// exactly a link. A target that also offers copy or move gets the default cursor.
		if(event.getTargetActions() == DnDConstants.ACTION_LINK) {
			event.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
		}else{
			// A null cursor lets the drag source context pick its default cursor for the current
			// action.
			event.getDragSourceContext().setCursor(null);
		}
	}
	
	/**
	 * Called on the drag source targets when a drag operation is
	 * in progress.
	 * 
	 * @param DragSourceDragEvent event 
	 */
	public void dragOver(DragSourceDragEvent event) {
		if(event.getTargetActions() == DnDConstants.ACTION_LINK) {
			event.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
		}else{
			event.getDragSourceContext().setCursor(null);
		}
	}
	
	/**
	 * Called for a drag operation when the user has modified the drop action.
	 * 
	 * @param DragSourceDragEvent event 
	 */
	public void dropActionChanged(DragSourceDragEvent event) {}
	
	/**
	 * Called when the drag operation has terminated.
	 * 
	 * @param DragSourceDropEvent event 
	 */
	public void dragDropEnd(DragSourceDropEvent event){}
	
	/**
	 * Called by the drag source when the operation exits a valid DropTarget.
	 * 
	 * @param DragSourceEvent event 
	 */
	public void dragExit(DragSourceEvent event) {
		// Reset on leaving a target so the link cursor set by dragEnter or dragOver does not stay.
		event.getDragSourceContext().setCursor(null);
	}
	
}
