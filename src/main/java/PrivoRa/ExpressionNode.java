/*
 * The base of every parsed SQL node. Subclasses give their SQL text, and constant nodes override
 * getValue and isConstant, which by default report no value.
 */
package PrivoRa;

/**
 * A node of a parsed expression or condition. Nodes hold no per-evaluation state, so parsed and
 * rewriter-shared trees stay reusable. getValue() never returns null.
 */
public abstract class ExpressionNode {
	/** The node's constant value; Literal.NULL when it has none. */
	public Literal getValue() {
		return Literal.NULL;
	}

	public boolean isConstant() {
		return false;
	}

	/** The node as SQL text, without an alias. */
	public abstract String toSql();

	@Override
	public String toString() {
		// Lets logging and string joins show the node's SQL.
		return toSql();
	}
}
