/*
 * Renders as DELETE FROM followed by the inherited source's SQL.
 */
package PrivoRa;

/** DELETE FROM t WHERE .... */
public class DeleteStatement extends SelectQuery {
	@Override
	public String toSql() {
		return "DELETE FROM " + from.toSql();
	}
}
