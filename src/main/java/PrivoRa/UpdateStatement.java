/*
 * Prints an UPDATE in one of two forms, chosen by whether a source SELECT is set.
 */
package PrivoRa;

/**
 * UPDATE t SET col = value, ... WHERE ..., whose items are the assignments, or UPDATE t (cols)
 * SELECT ..., whose getSelect() is the source.
 */
public class UpdateStatement extends PlainSelectQuery {
	SelectQuery select;

	/** The source SELECT, or null. */
	public SelectQuery getSelect() {
		return select;
	}

	@Override
	public String toSql() {
		String head = "UPDATE " + from.getSource().toSql();
		if (select != null) {
			// With a source SELECT set, any assignments and WHERE are not printed.
			return head + columnsSql() + " " + select.toSql();
		}
		return head + assignmentsSql(" SET ") + whereSql();
	}
}
