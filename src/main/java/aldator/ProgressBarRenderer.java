package aldator;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Draws a table cell holding a JProgressBar with the value and string
 * of that bar
 */
public class ProgressBarRenderer extends JProgressBar implements TableCellRenderer {
	/** Create a renderer for bars running from min to max */
	public ProgressBarRenderer(int min, int max) {
		super(min, max);
	}

	/** Show the row's own progress bar */
	public Component getTableCellRendererComponent(JTable table, Object value,
		boolean isSelected, boolean hasFocus, int row, int column) {
		JProgressBar bar = (JProgressBar)value;

		setValue(bar.getValue());
		setString(bar.getString());
		return this;
	}
}
