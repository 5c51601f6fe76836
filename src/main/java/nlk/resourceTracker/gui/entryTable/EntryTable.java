package nlk.resourceTracker.gui.entryTable;

import core.base.CoreWnd;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import nlk.resourceTracker.ResourceTrackerUtils;

import us.ihmc.swing.TableSorter;

/**
 * Table view over an EntryTableModel wrapped in a TableSorter. getModel returns the sorter, and
 * row indices here are view rows until they are passed through getModelIndex.
 */
public class EntryTable extends JTable {

	private ArrayList _columns;
	private CoreWnd _parentWnd;
	private EntryTableObservable _observable;

	/**
	 * Creates a Visual Representation of the EntryTableModel abstract class.
	 * 
	 * @param model
	 */
	public EntryTable(EntryTableModel model, CoreWnd parentWnd) {
		
		_parentWnd = parentWnd;
		TableSorter sorter = new TableSorter(model);
		// The sorter sits between table and model. The header is attached to it so that header
		// clicks sort the view.
		super.setModel(sorter);
		JTableHeader header = getTableHeader();
		sorter.setTableHeader(header);
		// Must run after setModel and setTableHeader, because it reads the sorter's header to size
		// the columns.
		setTableSelectionOptions();
		
		// Snapshot of every column built from the model. showHideColumns re-adds columns from this
		// list after they are removed from the column model.
		TableColumnModel tcm = header.getColumnModel();
		int size = tcm.getColumnCount();
		_columns = new ArrayList(size);
    
		for(int i = 0; i < size; i++){
			_columns.add(i, tcm.getColumn(i));
		}
		_observable = new EntryTableObservable(this, _parentWnd);
  }

	/**
	 * Method returns the EntryTableModel associated with this table
	 * 
	 * @return EntryTableModel instance
	 */
	public EntryTableModel getEntryTableModel(){
		// Unwrap the sorter to reach the EntryTableModel underneath.
		TableSorter sorter = (TableSorter) super.getModel();
		return (EntryTableModel) sorter.getTableModel();
	}

	/**
	 * Method overridden to paint unselected even rows with a blue
	 * background and keep the selection colour for selected cells.
	 * 
	 * @param renderer
	 * @param row
	 * @param column
	 */
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component comp = super.prepareRenderer(renderer, row, column);
		// Unselected even view rows (0, 2, 4...) are blue, and unselected odd rows get the table
		// background. The colour is set every time because renderer components are reused across
		// cells.
		if(row % 2 == 0 && !isCellSelected(row, column)){
			comp.setBackground(ResourceTrackerUtils.BLUE_BACKGROUND_COLOR);
		}else if(!isCellSelected(row, column)){
			comp.setBackground(this.getBackground());
		}else{
			comp.setBackground(this.getSelectionBackground());
		}
		
		return comp;
	}
	
	private void setTableSelectionOptions(){
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// Auto-resize is off so the preferred widths set below are kept rather than stretched to
		// the viewport.
		setAutoResizeMode(AUTO_RESIZE_OFF);

		setShowHorizontalLines(false);
    
		
		/* explicitly set the rendering for JLabels and Integers */
		setDefaultRenderer(JLabel.class,  new DefaultTableCellRenderer() {
			// Used for columns whose class is JLabel, and the model reports a column's class from
			// row 0. Text and icon are copied from the label value. Column 0 is centred with no
			// gap; the other columns are left-aligned with a 5 pixel gap.
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				setText(((JLabel)value).getText());
				setIcon(((JLabel)value).getIcon());
				setBorder(new EmptyBorder(0,2,0,0));
				if(column != 0){
					setIconTextGap(5);
					setHorizontalAlignment(SwingConstants.LEFT);
				}else{
					setIconTextGap(0);
					setHorizontalAlignment(SwingConstants.CENTER);
				}
				return this;
			}
		});
		
		// Integer cells are left-aligned, unlike JTable's own number renderer, which aligns right.
		setDefaultRenderer(Integer.class,  new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				setHorizontalAlignment(SwingConstants.LEFT);
				
				return this;
			}
		});
		
		TableSorter sort = (TableSorter) super.getModel();
		TableColumnModel tcm = sort.getTableHeader().getColumnModel();
		TableColumn tcol;
		String text;
		int size;
		
		for(int i=0; i < tcm.getColumnCount(); i++){
			tcol = tcm.getColumn(i);
			text = (String) tcol.getHeaderValue();
			// Width is 8 pixels per header character plus four characters of padding. A
			// 10-character header gives (10 + 4) * 8 = 112 pixels. The header value must be a
			// String.
			size = (text.length() + 4) * 8;
			tcol.setPreferredWidth(size);
		}
	}
  /**
	 * Registers a drag gesture recognizer on this table that reports
	 * link drags to the given listener.
	 * 
	 * @param listener 
	 */
	public void setUpDrag(DragGestureListener listener) {
		DragSource dragSource = DragSource.getDefaultDragSource();
		// Only link drags are recognised on this table.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_LINK, listener);
	}

	/**
	 * Method returns the table data that is used to view in the table by the user.
	 * @return The view data <b>Vector</b>
	 */
	public Vector getViewData(){
		return getEntryTableModel().getViewData();
	}

	/**
	 * Method returns the column names of the table that are viewed by the user.
	 * @return The column names <b>Vector</b>
	 */
	public Vector getColumnNames(){
		return getEntryTableModel().getColumnNames();
	}

	/**
	 * Method sets the table data source for the table model.
	 * @param data <b>Vector</b> that contains the TrackedEntries to use
	 *        in the table model
	 */
	public void setTableData(Vector data){
		getEntryTableModel().setTableData(data);
		// Observers are notified after the model holds the new data, with TABLE_DATA_ADDED as the
		// argument.
		_observable.setChangedAndNotify(EntryTableObservable.TABLE_DATA_ADDED);
	}
	
	/**
	 * Method returns the selected index in the model from the selected index
	 * <b>from the view</b>
	 * 
	 * @param viewRow represents the index selected from the view
	 * 
	 * @return the index in the model based on the fact the model can be sorted
	 *         based on a column header click
	 */
	public int getModelIndex(int viewRow){
		// Maps a view row to a model row through the sorter. After a sort, view row 0 can be any
		// model row.
		return ((TableSorter) super.getModel()).modelIndex(viewRow);
	}

	public void clearTableData(){
		getEntryTableModel().clearTableData();
		_observable.setChangedAndNotify(EntryTableObservable.TABLE_DATA_REMOVED);
	}

	public void applyFilter(int id){
		getEntryTableModel().applyFilter(id);
	}
	
	/**
	 * Method informs the table model whether a model at a given index is
	 * visible or not. Not all columns can be seen at once, this is why this
	 * functionality exists. The column name to the user does not correspond
	 * to the column name that is viewed in the model.
	 * @param visible
	 */
	public void showHideColumns(boolean[] visible){
		TableSorter sort = (TableSorter) super.getModel();
		TableColumnModel tcm = sort.getTableHeader().getColumnModel();
		// Walks backwards and stops before index 0, so the first column always stays. Removing
		// from the end also keeps the remaining indices in place.
		for(int i=tcm.getColumnCount() - 1; i > 0; i--){
			this.removeColumn(tcm.getColumn(i));
		}
     
		for(int i=0; i < visible.length; i++){
			if(visible[i]){
				// visible[i] refers to original column i + 1, because column 0 is never hidden.
				// Shown columns are appended after column 0 in their original order.
				this.addColumn((TableColumn) _columns.get(i + 1));
			}
		}
	}
  	
  public void setInLinkIcon(ImageIcon icon){
    getEntryTableModel().setInLinkIcon(icon);
  }

  public void setOutLinkIcon(ImageIcon icon){
    getEntryTableModel().setOutLinkIcon(icon);
  }
  
  public void setWarningIcon(ImageIcon icon){
    getEntryTableModel().setWarningIcon(icon);
  }
  
  public EntryTableObservable getEntryTableObservable(){
  	return _observable;
  }
  
  public CoreWnd getParentWnd(){
    return _parentWnd;
  }
  
}
