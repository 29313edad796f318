package PrivoRa;

/**
 * Where a status table lives: its name and the columns it is created with.
 */
public class StatusTableContext {
	private final String tableName;
	private final Column[] columns;

	public StatusTableContext(String tableName, Column[] columns) {
		this.tableName = tableName;
		this.columns = columns;
	}

	public String getTableName() {
		return tableName;
	}

	public Column[] getColumns() {
		return columns;
	}
}
