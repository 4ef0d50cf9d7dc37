package aldator;

import java.awt.Component;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/** Table manager for the queue table
 */
public class DownloadTableModel extends AbstractTableModel implements Observer {

	private final String[] columnNames = {
		"File", "Size", "Progress"
	};
	private final Class[] columnClasses = {
		String.class, String.class, JProgressBar.class,
	};

	/* Minimum preferred desired width of each column (-1: maximum free
	 * space here) */
	private final int[] columnWidth = { 0, 0, -1 };

	/* Contains Downloads */
	private final Vector data = new Vector();

	/** A reference to the list so as to allow dynamic column width
	 * changes
	 */
	private JTable table;

	/** Create a new DownloadTableModel */
	public DownloadTableModel(JTable table) {
		this.table = table;
		table.setModel(this);
		// Header names set the starting widths before any rows are added.
		calcWidth(-1);
	}

	/** Add an object to the download list */
	public void add(Download item) {
		add(item, data.size());
	}

	/** Add into the download list at a particular row */
	public void add(Download item, int row) {
		// Rows outside 0..size are ignored without notice.
		if (row >= 0 && row <= data.size()) {
			data.insertElementAt(item, row);
			item.addObserver(this);
			calcWidth(row);
			fireTableRowsInserted(row, row);
		}
	}

	/** Access an object in the download list */
	public Download get(int row) {
		return (Download)data.elementAt(row);
	}

	/** Delete an object from the download list */
	public Download del(int row) {
		Download item = (Download)data.remove(row);
		fireTableRowsDeleted(row, row);
		return item;
	}

	/** Delete all elements 
	 */
	public void clear() {
		data.clear();
		fireTableDataChanged();
	}

	/** Size of the download list */
	public int size() {
		return data.size();
	}

	/** The number of table columns */
	public int getColumnCount() {
		return columnNames.length;
	}

	/** The preferred width of a column */
	public int getPreferredColumnWidth(int column) {
		return columnWidth[column];
	}

	/** Resize columns to fit view */
	public void sizeToFit(int width) {
		TableColumnModel tcm = table.getColumnModel();
		int old = table.getAutoResizeMode();

		// Auto resize is turned off so setting one width does not redistribute the others.
		table.setAutoResizeMode(table.AUTO_RESIZE_OFF);

		for (int i = 0; i < getColumnCount(); i++) {
			if (columnWidth[i] == -1) {
				// The free column takes the width left after earlier columns, e.g. 500 with Size
				// at 80 gives 420. Once set it is no longer -1, so later calls keep that value.
				columnWidth[i] = width;
			}
			tcm.getColumn(i).setPreferredWidth(columnWidth[i]);
			width -= columnWidth[i];
		}

		table.setAutoResizeMode(old);
	}

	/** The number of table rows */
	public int getRowCount() {
		return data.size();
	}

	/** Format and return the information about an object at a particular
	 * cell in the table
	 */
	public Object getValueAt(int row, int column) {
		if (row >= 0 && row < data.size()) {
			Download d = (Download)data.elementAt(row);
			return itemValue(d, column);
		}

		return null;
	}

	/** Columns cannot be edited - always returns false */
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	/** The name of a column */
	public String getColumnName(int column) {
		return columnNames[column];
	}

	/** The Class of a column */
	public Class getColumnClass(int column) {
		return columnClasses[column];
	}

	/** Notification of modification to a download list file. The
	 * Observable we observed should be a Download, so update the
	 * associated table row.
	 */
	public void update(Observable o, Object arg) {
		// Updates from a Download that is not in the list are ignored.
		int row = data.indexOf(o);
		if (row != -1) {
			fireTableRowsUpdated(row, row);
		}
	}

	/** Get column width based on row.
	 * @param row The row to calculate for or -1 for the header
	 */
	private void calcWidth(int row) {
		Component c;
		TableCellRenderer r;

		// Only the middle columns are measured. The first and last are skipped.
		for (int i = 1; i < (columnNames.length - 1); i++) {
			r = table.getCellRenderer(row, i);
			if (r == null) {
				continue;
			}

			c = r.getTableCellRendererComponent(
				table, itemAt(row, i), false, false, row, i);
			// Widths only grow, with one pixel added to the renderer's preferred width.
			if (c != null && (c.getPreferredSize().width + 1) > columnWidth[i]) {
				columnWidth[i] = c.getPreferredSize().width + 1;
			}
		}
	}

	/** Get calculated value at row, column, or header name for row -1 */
	private Object itemAt(int row, int column) {
		if (row == -1) {
			return columnNames[column];
		}
		return itemValue((Download)data.elementAt(row), column);
	}

	/** Calculate value for a column */
	private Object itemValue(Download d, int column) {
		if (column == 0) {
			return d.getFilename();

		} else if (column == 1) {
			DecimalFormat f = new DecimalFormat();
			f.setGroupingSize(3);
			return f.format(d.bytes);

		} else if (column == 2) {
			return d.progressBar;
		}

		return null;
	}
}
