/*
 * Wraps a SELECT so it can sit among select items with no name of its own, and prints the inner
 * query's SQL inside parentheses.
 */
package PrivoRa;

/** A parenthesised SELECT inside an expression. The engine does not evaluate it. */
public class SubqueryNode extends SelectItem {
	private final SelectQuery query;

	public SubqueryNode(SelectQuery query) {
		super("");
		this.query = query;
	}

	public SelectQuery getQuery() {
		return query;
	}

	@Override
	public String toSql() {
		return "(" + query.toSql() + ")";
	}
}
