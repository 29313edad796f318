/*
 * Negation node; the operand is put in parentheses when it is itself an AND, OR or NOT.
 */
package PrivoRa;

public class NotNode extends ExpressionNode {
	private final ExpressionNode operand;

	public NotNode(ExpressionNode operand) {
		this.operand = operand;
	}

	public ExpressionNode getOperand() {
		return operand;
	}

	@Override
	public String toSql() {
		return "NOT " + LogicalNode.operand(operand);
	}
}
