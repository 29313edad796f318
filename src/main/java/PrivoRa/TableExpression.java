/*
 * Holds the FROM, JOIN and WHERE parts of a statement and prints them back as SQL. Joins live in
 * three parallel lists that must stay the same length, since toSql reads the kind, table and ON
 * condition of join i at the same index.
 */
package PrivoRa;

import java.util.ArrayList;
import java.util.List;

/**
 * FROM, JOIN and WHERE: the source table (null for a FROM-less SELECT), the joins with their ON
 * conditions, and the condition.
 */
public class TableExpression implements Cloneable {
	private TableRef source;
	private ExpressionNode condition;
	List<TableRef> joins = new ArrayList<TableRef>();
	List<String> joinKinds = new ArrayList<String>();
	List<ExpressionNode> joinConditions = new ArrayList<ExpressionNode>();

	public TableExpression(TableRef source) {
		this.source = source;
	}

	public TableRef getSource() {
		return source;
	}

	public ExpressionNode getCondition() {
		return condition;
	}

	public void setCondition(ExpressionNode condition) {
		this.condition = condition;
	}

	public boolean hasJoin() {
		return !joins.isEmpty();
	}

	/** The table expression's SQL: source, joins and WHERE, without the FROM keyword. */
	public String toSql() {
		// Example: source t, one join of kind LEFT JOIN to u with condition c, and a WHERE w print
		// as t LEFT JOIN u ON c WHERE w.
		StringBuilder sb = new StringBuilder(source == null ? "" : source.toSql());
		for (int i = 0; i < joins.size(); i++) {
			sb.append(' ').append(joinKinds.get(i)).append(' ').append(joins.get(i).toSql());
			// A null condition at index i prints the join without ON.
			if (joinConditions.get(i) != null) {
				sb.append(" ON ").append(joinConditions.get(i).toSql());
			}
		}
		if (condition != null) {
			// The space before WHERE is left out when nothing precedes it, as in a FROM-less
			// SELECT.
			sb.append(sb.length() > 0 ? " " : "").append("WHERE ").append(condition.toSql());
		}
		return sb.toString();
	}

	@Override
	protected TableExpression clone() {
		try {
			TableExpression t = (TableExpression) super.clone();
			// super.clone shares the lists, so each is copied: adding a join to the clone leaves
			// the original alone, while the TableRef and ExpressionNode objects, the source and
			// the condition stay shared.
			t.joins = new ArrayList<TableRef>(joins);
			t.joinKinds = new ArrayList<String>(joinKinds);
			t.joinConditions = new ArrayList<ExpressionNode>(joinConditions);
			return t;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
