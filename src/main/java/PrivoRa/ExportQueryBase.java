/*
 * Reads LIMIT, OFFSET, the first ORDER BY item and the source SELECT of a parsed statement, and
 * returns each as text. The result is null or "" when the clause is absent or cannot be passed on.
 */
package PrivoRa;

import java.util.List;

/**
 * The clauses of a statement that EloquaQueryBuilder hands on as request parameters.
 */
public abstract class ExportQueryBase {
	/** LIMIT n as text, or null when there is none. */
	public String getLimit(SelectQuery q) {
		return q.getLimit() == null ? null : q.getLimit().toString();
	}

	/** OFFSET n as text, or null when there is none. */
	public String getOffset(SelectQuery q) {
		return q.getOffset() == null ? null : q.getOffset().toString();
	}

	/** The first ORDER BY item as "column ASC|DESC" when it is a plain column, else null. */
	public String getOrderBy(SelectQuery q, boolean quoteNames) {
		List<SelectQuery.OrderItem> order = q.getOrderBy();
		// Only the first item counts, and only when it is a bare column: ORDER BY Name DESC, Id
		// gives "Name DESC", while ORDER BY UPPER(Name) gives null.
		if (order == null || order.isEmpty() || !(order.get(0).expr instanceof SelectItem)
				|| !((SelectItem) order.get(0).expr).isColumn()) {
			return null;
		}
		return ((SelectItem) order.get(0).expr).getName() + (order.get(0).desc ? " DESC" : " ASC");
	}

	/** The source SELECT of an INSERT ... SELECT, or "" for any other statement. */
	public String getSelectSql(SelectQuery q) {
		return q instanceof InsertStatement && ((InsertStatement) q).getSelect() != null
				? ((InsertStatement) q).getSelect().toSql() : "";
	}
}
