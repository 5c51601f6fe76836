package nlk.resourceTracker.gui.entryTable;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import nlk.resourceTracker.gui.entryTable.entryTableFilter.EntryTableFilter;

/**
 * Base table model. _tableData is the full data set and _viewData is what the rows show.
 * Subclasses supply the column names and the filters.
 */
public abstract class EntryTableModel extends AbstractTableModel {

	protected EntryTable _table;
	
	/* Vectors to hold data items */
  	protected Vector _viewData;
  	protected Vector _columnNames;
  	protected Vector _tableData;

  	protected Vector _tableFilters;
  
    /* Icons used to represent link information in the table */
    protected ImageIcon _inLinksIcon, _outLinksIcon, _warningIcon;

    /**
     * Constructor: Initializes the table model with the given data
     * and link icons
     */
    public EntryTableModel(Vector tableData, ImageIcon inLinksIcon, ImageIcon outLinksIcon){
	
	// tableData must not be null: both the row count and clearTableData depend on it.
	if (tableData == null){
	    throw new NullPointerException("tableData");
	}

	this._tableData = tableData;
	// Both fields refer to the same Vector until a filter or setViewData replaces the view, so
	// clearing or changing one also changes the other.
	this._viewData = tableData;
	// Both calls run from this constructor, before the subclass's own instance initialisers, so
	// overrides must not depend on subclass instance fields.
	this._columnNames = initColumnNames();
	this._tableFilters = setFilters();
	this._inLinksIcon = inLinksIcon;
	this._outLinksIcon = outLinksIcon;
    }

    /* Method to be implemented by each table */
    protected abstract Vector initColumnNames();
    protected abstract Vector setFilters();
    
    /**
     * Method applies the given filter to the model
     */
    public void applyFilter(int id){
	// An id outside 0..size-1 is ignored without notice.
	if(id > this._tableFilters.size() -1 || id < 0){
	    return;
	}
	EntryTableFilter filter = (EntryTableFilter) this._tableFilters.get(id);
	filter.filter();
	fireTableDataChanged();
    }

    /**
     * Method sets the icon to be used to represent incoming links
     * Note: Use method when instantiating a EntryTableModel.
     * @param inLinksIcon
     */
    public void setInLinkIcon(ImageIcon inLinksIcon){
	this._inLinksIcon = inLinksIcon;
    }
  
    public void setOutLinkIcon(ImageIcon outLinksIcon){
	this._outLinksIcon = outLinksIcon;
    }
  
    public void setWarningIcon(ImageIcon warningIcon){
	this._warningIcon = warningIcon;
    }
    
    /**
     * Methods determines the class object for a given column
     */
    public Class getColumnClass(int columnIndex){
	// The column class comes from row 0's value, or Object when there are no rows. The table
	// chooses a renderer by this class, and a null value in row 0 throws NullPointerException.
	return (getRowCount() > 0) ? getValueAt(0, columnIndex).getClass() : Object.class;
    }
  
    /**
     * Methods detemines how many columns there are in the JTable
     */
    public int getColumnCount(){
	return this._columnNames.size();
    }

    /**
     * Method determines how many rows there are in the model. Must override to
     * return proper data view.
     */
    public int getRowCount(){
	// Rows are counted from the view data, not the full data set.
	return this._viewData.size();
    }

    /**
     * Method returns the data based on the <b>View Data Set</b>
     */
    public Object getValueAt(int rowIndex, int colIndex){
	if(!validateRow(rowIndex) && !validateColumn(colIndex)){
	    return "";
	}
	// Returns the whole row element for any column; subclasses map columns to fields.
	return this._viewData.get(rowIndex);
    }
  
    /**
     * Method determines the name of the given column
     */
    public String getColumnName(int colIndex){
	return (validateColumn(colIndex)) ? (String) this._columnNames.elementAt(colIndex) : "";
    }
    /**
     * Method returns the column names from the EntryTableModel
     * 
     * @return <b>Vector</b> of Strings
     */
    public Vector getColumnNames(){
	return this._columnNames;
    }
    
    /**
     * Method validates the parameter 'index' is a valid row
     * @param num The row index
     * @return boolean
     */
    protected boolean validateRow(int num){
	// Valid rows are 0..getRowCount()-1. An empty model has no valid row.
	if(num < 0 || num > getRowCount() -1){
	    return false;
	}
	return true;
    }
    
    /**
     * Method validates the parameter 'index' is a valid column
     * @param num The column index
     * @return boolean
     */
    protected boolean validateColumn(int num){
	if(num < 0 || num > getColumnCount() -1){
	    return false;
	}
	return true;
    }
    
    /**
     * Method sets the give vector of data as the table data for this model
     *  NOTE: Overrides previous data 
     * @param data
     */
    public void setTableData(Vector data){
		this._tableData = data;
    	this._viewData = data;
		fireTableDataChanged();
    }
    
    /**
     * Method returns the complete data set for this model.
     * @return <b>Vector</b> of data
     */
    public Vector getTableData(){
		return this._tableData;
    }
   
    /**
     * Method returns viewable data for this model.
     * @return <b>Vector</b> of data
     */
    public Vector getViewData(){
		return this._viewData;
    }
    
    /**
     * Method sets the view data of the Entry Table Model
     * 
     * @param viewData
     */
    public void setViewData(Vector viewData){
	this._viewData = viewData;
	fireTableDataChanged();
    }
    
    /**
     * Method informs the EntryTableModel to clear
     * the existing data and view data
     */
    public void clearTableData(){
		// setSize(0) empties the Vectors in place, so any other holder of the same Vector sees it
		// emptied too. When both fields share one Vector, the second call does nothing more.
		this._tableData.setSize(0);
        this._viewData.setSize(0);
		fireTableDataChanged();
    }

	public void setEntryTable(EntryTable table){
		this._table = table;
	}

}
