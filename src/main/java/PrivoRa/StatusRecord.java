package PrivoRa;

/**
 * One row of a status table, its values in the table's column order.
 */
public class StatusRecord {
	private final Column[] columns;
	public final Object[] values;
	private StatusTableBase table;
	private SelectQuery query;

	public StatusRecord(Column[] columns, Object[] values) {
		this.columns = columns;
		this.values = values;
	}

	public void setTable(StatusTableBase table) {
		this.table = table;
	}

	public void setQuery(SelectQuery query) {
		this.query = query;
	}

	/** Source, Destination and Query, joined with '|'. */
	public String getReplicateKey() {
		return values[0] + "|" + values[1] + "|" + values[2];
	}
}
