/*
 * Writes an INSERT back to SQL from the parsed target, the column list, and either its value items
 * or its source SELECT.
 */
package PrivoRa;

/**
 * INSERT INTO t (cols) VALUES (...), whose items are SelectItem(column, value), or INSERT INTO t
 * (cols) SELECT ..., whose items are the target columns and getSelect() the source.
 */
public class InsertStatement extends PlainSelectQuery {
	SelectQuery select;

	/** The source SELECT, or null. */
	public SelectQuery getSelect() {
		return select;
	}

	@Override
	public String toSql() {
		String head = "INSERT INTO " + from.getSource().toSql() + columnsSql();
		// A source SELECT takes the place of VALUES.
		if (select != null) {
			return head + " " + select.toSql();
		}
		StringBuilder sb = new StringBuilder(head).append(" VALUES (");
		for (int i = 0; i < items.size(); i++) {
			// Each item's expression is the value, e.g. INSERT INTO Contact (Name, Age) VALUES
			// ('x', 3).
			sb.append(i > 0 ? ", " : "").append(items.get(i).getExpression().toSql());
		}
		return sb.append(')').toString();
	}
}
