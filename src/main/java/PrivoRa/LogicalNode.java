/*
 * Binary AND/OR node whose SQL text puts nested AND, OR and NOT operands in parentheses; NotNode
 * shares the operand helper.
 */
package PrivoRa;

/** Binary AND or OR. */
public class LogicalNode extends ExpressionNode {
	private final LogicalOperator operator;
	private final ExpressionNode left;
	private final ExpressionNode right;

	public LogicalNode(LogicalOperator op, ExpressionNode left, ExpressionNode right) {
		this.operator = op;
		this.left = left;
		this.right = right;
	}

	public LogicalOperator getOperator() {
		return operator;
	}

	public ExpressionNode getLeft() {
		return left;
	}

	public ExpressionNode getRight() {
		return right;
	}

	@Override
	public String toSql() {
		// The operator text is the enum name upper-cased, so And renders as AND and Or as OR.
		return operand(left) + " " + operator.name().toUpperCase() + " " + operand(right);
	}

	/** Nested logical operands are always parenthesised. */
	static String operand(ExpressionNode e) {
		return e instanceof LogicalNode || e instanceof NotNode ? "(" + e.toSql() + ")" : e.toSql();
	}
}
