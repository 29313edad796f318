/*
 * A lookup by name scans the array in order and returns the first match, so a repeated name always
 * yields its earliest column. A missing name gives null.
 */
package PrivoRa;

/**
 * The columns of a table, found by position or by name (without regard to case).
 */
public class ColumnList {
	private final Column[] columns;

	public ColumnList(Column[] columns) {
		this.columns = columns;
	}

	public int size() {
		return columns.length;
	}

	public Column getItem(int index) {
		return columns[index];
	}

	public Column getColumn(String name) {
		for (Column c : columns) {
			if (c.getName().equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	public boolean hasColumn(String name) {
		return getColumn(name) != null;
	}

	/** The column's java.sql.Types type, or -99 when there is no such column. */
	public int getDataType(String name) {
		Column c = getColumn(name);
		// Command also uses -99 for a type it does not yet know.
		return c == null ? -99 : c.getDataType();
	}
}
