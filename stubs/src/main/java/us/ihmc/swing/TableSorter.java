/*
 * Stand-in for us.ihmc.swing.TableSorter, a table-model decorator of an outside Swing library
 * that no registry serves. Written from its caller (nlk.resourceTracker.gui.entryTable.EntryTable):
 * a click on a column header sorts the rows by that column, a second click on the same column
 * reverses the order; modelIndex maps a view row back to the row of the wrapped model.
 */
package us.ihmc.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class TableSorter extends AbstractTableModel {

    private TableModel _model;
    private JTableHeader _header;
    private int _column = -1;
    private boolean _ascending;
    private Integer[] _viewToModel;

    private MouseAdapter _headerClicks = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            int viewCol = _header.columnAtPoint(e.getPoint());
            if (viewCol < 0)
                return;
            int col = _header.getColumnModel().getColumn(viewCol).getModelIndex();
            _ascending = col != _column || !_ascending;
            _column = col;
            _viewToModel = null;
            fireTableDataChanged();
        }
    };

    public TableSorter(TableModel model) {
        _model = model;
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                _viewToModel = null;
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    _column = -1;
                    fireTableStructureChanged();
                } else
                    fireTableDataChanged();
            }
        });
    }

    public TableModel getTableModel() {
        return _model;
    }

    public JTableHeader getTableHeader() {
        return _header;
    }

    public void setTableHeader(JTableHeader header) {
        if (_header != null)
            _header.removeMouseListener(_headerClicks);
        _header = header;
        if (header != null)
            header.addMouseListener(_headerClicks);
    }

    /** The row of the wrapped model shown at <code>viewRow</code>. */
    public int modelIndex(int viewRow) {
        if (_column < 0)
            return viewRow;
        if (_viewToModel == null) {
            _viewToModel = new Integer[_model.getRowCount()];
            for (int i = 0; i < _viewToModel.length; i++)
                _viewToModel[i] = new Integer(i);
            Arrays.sort(_viewToModel, new Comparator() {
                public int compare(Object a, Object b) {
                    int c = compareValues(_model.getValueAt(((Integer) a).intValue(), _column),
                                          _model.getValueAt(((Integer) b).intValue(), _column));
                    return _ascending ? c : -c;
                }
            });
        }
        return _viewToModel[viewRow].intValue();
    }

    private static int compareValues(Object a, Object b) {
        if (a instanceof JLabel)
            a = ((JLabel) a).getText();
        if (b instanceof JLabel)
            b = ((JLabel) b).getText();
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Comparable && a.getClass() == b.getClass())
            return ((Comparable) a).compareTo(b);
        return a.toString().compareToIgnoreCase(b.toString());
    }

    public int getRowCount() {
        return _model.getRowCount();
    }

    public int getColumnCount() {
        return _model.getColumnCount();
    }

    public String getColumnName(int column) {
        return _model.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return _model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return _model.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column) {
        return _model.getValueAt(modelIndex(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        _model.setValueAt(value, modelIndex(row), column);
    }
}
