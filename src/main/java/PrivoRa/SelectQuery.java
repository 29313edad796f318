/*
 * Base class of the statement nodes. It holds the items, table expression, ORDER BY list, limit
 * and offset in package fields, and gives subclasses helpers that render WHERE, column lists and
 * assignments for their toSql. clone gives the copy new item and order lists and a cloned table
 * expression, so the copy's structure can be rewritten while the nodes inside stay shared.
 */
package PrivoRa;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed statement: its items (select items or assignments), its table expression (never null),
 * ORDER BY and LIMIT/OFFSET. A clone has its own lists and table expression; nodes are shared.
 */
public abstract class SelectQuery implements Cloneable {
	/** One ORDER BY item. */
	public static class OrderItem {
		public final ExpressionNode expr;
		public final boolean desc;

		public OrderItem(ExpressionNode expr, boolean desc) {
			this.expr = expr;
			this.desc = desc;
		}
	}

	SelectItemList<SelectItem> items = new SelectItemList<SelectItem>();
	/**
	 * Starts with a source-less table expression, so getTableName returns null until the parser
	 * sets a source.
	 */
	TableExpression from = new TableExpression(null);
	List<OrderItem> orderBy = new ArrayList<OrderItem>();
	/**
	 * Boxed, so null means absent and stays distinct from 0.
	 */
	Integer limit;
	Integer offset;

	public SelectItemList<SelectItem> getSelectItems() {
		return items;
	}

	/** The FROM or target table's name, or null. */
	public String getTableName() {
		return from.getSource() == null ? null : from.getSource().getName();
	}

	public TableExpression getTableExpression() {
		return from;
	}

	public List<OrderItem> getOrderBy() {
		return orderBy;
	}

	public Integer getLimit() {
		return limit;
	}

	public Integer getOffset() {
		return offset;
	}

	public abstract String toSql();

	/** " WHERE cond", or "". */
	String whereSql() {
		return from.getCondition() == null ? "" : " WHERE " + from.getCondition().toSql();
	}

	/** The item names in parentheses, as INSERT and UPDATE ... SELECT list them. */
	String columnsSql() {
		StringBuilder sb = new StringBuilder(" (");
		for (int i = 0; i < items.size(); i++) {
			// Items Id and Name give " (" + identifier(Id) + ", " + identifier(Name) + ")"; no
			// items give " ()".
			sb.append(i > 0 ? ", " : "").append(SqlLiterals.identifier(items.get(i).getName()));
		}
		return sb.append(')').toString();
	}

	/** The items as name = value, for SET and EXEC. */
	String assignmentsSql(String prefix) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			SelectItem it = items.get(i);
			// The prefix goes before the first item only: with " SET " and items a=1 and b=2 the
			// text is " SET a = 1, b = 2", names passing through SqlLiterals.identifier; no items
			// give "".
			sb.append(i > 0 ? ", " : prefix).append(SqlLiterals.identifier(it.getName())).append(" = ").append(it.getExpression().toSql());
		}
		return sb.toString();
	}

	@Override
	public SelectQuery clone() {
		try {
			SelectQuery q = (SelectQuery) super.clone();
			q.items = new SelectItemList<SelectItem>();
			// The items are shared, but adding to or removing from the copy's list leaves the
			// original list alone.
			q.items.addAll(items);
			q.orderBy = new ArrayList<OrderItem>(orderBy);
			q.from = from.clone();
			return q;
		} catch (CloneNotSupportedException e) {
			// Cannot happen because the class is Cloneable; wrapping it spares callers a checked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
