/*
 * A comparison node holding the left operand, the operator and the right operand. Besides
 * rendering SQL, it gives the operation layer the accessors it tests when deciding what to send to
 * the service, such as the column name and whether the right side is a literal.
 */
package PrivoRa;

/**
 * A comparison. IS [NOT] NULL has Literal.NULL on the right, IN a ListNode. The engine puts the
 * column on the left before the operation layer sees the node.
 */
public class PredicateNode extends ExpressionNode {
	private final ExpressionNode left;
	private final ComparisonOperator operator;
	private final ExpressionNode right;

	public PredicateNode(ExpressionNode left, ComparisonOperator op, ExpressionNode right) {
		this.left = left;
		this.operator = op;
		this.right = right;
	}

	public ExpressionNode getLeft() {
		return left;
	}

	public ExpressionNode getRight() {
		return right;
	}

	public ComparisonOperator getOperator() {
		return operator;
	}

	/** Canonical upper-case text; &lt;&gt; is "!=". */
	public String getOperatorText() {
		return operator.getText();
	}

	/** The left operand's name when it is a column, else "" (never null). */
	public String getColumnName() {
		// Only a plain column qualifies; a function or expression on the left yields an empty
		// string, so callers can test for emptiness without a null check.
		return left instanceof SelectItem && ((SelectItem) left).isColumn() ? ((SelectItem) left).getName() : "";
	}

	public boolean hasLiteralRight() {
		return right instanceof Literal;
	}

	@Override
	public String toSql() {
		// Operands render as they stand, without added parentheses.
		return left.toSql() + " " + operator.getText() + " " + right.toSql();
	}
}
