/*
 * Renders a SELECT back to SQL text: the items with quoted aliases, the source, ORDER BY, then
 * LIMIT and OFFSET.
 */
package PrivoRa;

/** A SELECT. */
public class PlainSelectQuery extends SelectQuery {
	@Override
	public String toSql() {
		StringBuilder sb = new StringBuilder("SELECT ");
		for (int i = 0; i < items.size(); i++) {
			SelectItem it = items.get(i);
			sb.append(i > 0 ? ", " : "").append(it.toSql());
			if (it.hasAlias()) {
				sb.append(" AS ").append(SqlLiterals.identifier(it.alias));
			}
		}
		// Without a source there is no FROM clause, and whereSql supplies the text instead.
		sb.append(from.getSource() != null ? " FROM " + from.toSql() : whereSql());
		for (int i = 0; i < orderBy.size(); i++) {
			// The first term opens ORDER BY, later terms are comma-separated, and DESC is added
			// only when set.
			sb.append(i > 0 ? ", " : " ORDER BY ").append(orderBy.get(i).expr.toSql()).append(orderBy.get(i).desc ? " DESC" : "");
		}
		if (limit != null) {
			sb.append(" LIMIT ").append(limit);
		}
		if (offset != null) {
			sb.append(" OFFSET ").append(offset);
		}
		return sb.toString();
	}
}
