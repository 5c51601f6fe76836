package nlk.resourceTracker.gui.entryTable;

import core.base.CoreWnd;

import java.util.Observable;

/**
 * Class is used to notify all observers
 * for a change made to the EntryTable
 * <p>
 *
 */
public class EntryTableObservable extends Observable {

	/* States that an entry in the table was selected */
	public static final String ROW_SELECTED = "Row Selected";
	
	/* States that a column in the table was selected */
	public static final String COLUMN_SELECTED = "Column Selected";
	
	/* States that there has been a change logically to the EntryTable for the model */
	public static final String TABLE_DATA_REMOVED = "Data Removed";
	/**
	 * These strings are passed as the notification argument; observers compare against these
	 * constants.
	 */
	public static final String TABLE_DATA_ADDED = "Data Added";
	
	private CoreWnd _parent;
	private EntryTable _table;
	
	/**
	 * Constructor: Default 
	 * 
	 * @param table EntryTable to interact with observers on.
	 */
	public EntryTableObservable(EntryTable table){
		// The parent stays null until setTableParent is called.
		this(table, null);
	}

	/**
	 * Constructor: Takes a table and a parent CoreWnd for mediation 
	 * 
	 * @param table EntryTable to interact with observers on.
	 */
	public EntryTableObservable(EntryTable table, CoreWnd parent){
		_table = table;
		_parent = parent;
	}

	/**
	 * Method is used to notify the observers of gui classes interested in the actions that this table
	 * will be making to the data.
	 * 
	 * @param arg the object that is passed to the observer
	 */
	public void setChangedAndNotify(Object arg){
		// Observable only delivers notifications while its changed flag is set. notifyObservers
		// clears the flag afterwards, so each call sets it again.
		super.setChanged();
		super.notifyObservers(arg);
	}
	
	/**
	 * Method input a new parent window for this table to send notifications to.
	 * 
	 * @param parent CoreWnd representing the parent window context this table is associated with. 
	 */
	public void setTableParent(CoreWnd parent){
		_parent = parent;
	}
	
	/**
	 * Method returns the parent CoreWnd reference
	 * 
	 * @return CoreWnd
	 */
	public CoreWnd getTableParent(){
		return _parent;
	}
	
	/**
	 * Method takes in a reference <b>EntryTable</b> to be associated with this
	 * instance of EntryTableObservable
	 * 
	 * @param table EntryTable
	 */
	public void setEntryTable(EntryTable table){
		_table = table;
	}
	
	/**
	 * Method returns a reference to the associated <b>EntryTable</b>
	 * 
	 * @return EntryTable
	 */
	public EntryTable getEntryTable(){
		return _table;
	}
	
}
