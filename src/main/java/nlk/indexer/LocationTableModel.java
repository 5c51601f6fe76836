/*
 * Holds search locations in the order they were added, as a one-column table whose header is the
 * title given at construction.
 */
package nlk.indexer;

import java.util.Vector;
import javax.swing.table.AbstractTableModel;

/** The locations a search window is restricted to, one a row. */
public class LocationTableModel extends AbstractTableModel {
    private final Vector _locations = new Vector();
    private final String _title;

    LocationTableModel(String title) {
        _title = title;
    }

    public void addLocation(SearchLocation loc) {
        _locations.add(loc);
        // Tells the listening tables that one row was added at the end, so the third location
        // added becomes row 2.
        fireTableRowsInserted(_locations.size() - 1, _locations.size() - 1);
    }

    public int getRowCount() {
        return _locations.size();
    }

    public int getColumnCount() {
        return 1;
    }

    public String getColumnName(int col) {
        return _title;
    }

    public Object getValueAt(int row, int col) {
        return _locations.get(row);
    }
}
