/*
 * Holds the IN list's items in the given order. EvaluationContext evaluates them in that order and
 * stops at the first match, and toSql writes them as (1, 'a').
 */
package PrivoRa;

import java.util.Arrays;

/** The parenthesised list on the right of IN. */
public class ListNode extends ExpressionNode {
	private final SelectItemList<ExpressionNode> items = new SelectItemList<ExpressionNode>();

	public ListNode(ExpressionNode[] items) {
		this.items.addAll(Arrays.asList(items));
	}

	public SelectItemList<ExpressionNode> getItems() {
		return items;
	}

	@Override
	public String toSql() {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < items.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(items.get(i).toSql());
		}
		return sb.append(')').toString();
	}
}
