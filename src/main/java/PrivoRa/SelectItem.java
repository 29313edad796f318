/*
 * Represents a column reference or a named expression in the statement tree. With an expression it
 * hands value, constancy and SQL to that expression. Without one it prints the column name,
 * qualified when a qualifier is set. The parser fills in the package fields directly.
 */
package PrivoRa;

/**
 * A named expression: a column reference (no expression), a select item, or an INSERT, UPDATE or
 * EXEC assignment (the target name and its value). getAlias() never returns null.
 */
public class SelectItem extends ExpressionNode {
	String name;
	String qualifier;
	String alias;
	ExpressionNode expression;

	public SelectItem(String name) {
		this.name = name;
	}

	public SelectItem(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public SelectItem(String name, ExpressionNode expression) {
		this.name = name;
		this.expression = expression;
	}

	/** The bare column name, "*" for a star, the assigned column, or the alias of an expression. */
	public String getName() {
		return name;
	}

	public String getQualifier() {
		return qualifier;
	}

	/** The alias, else the name, else "". */
	public String getAlias() {
		if (alias != null) {
			return alias;
		}
		return name != null ? name : "";
	}

	public boolean hasAlias() {
		return alias != null;
	}

	public boolean isColumn() {
		// The class check excludes subclasses, so only a plain SelectItem without an expression
		// counts as a column.
		return expression == null && getClass() == SelectItem.class;
	}

	public boolean isLiteral() {
		return expression instanceof Literal;
	}

	public ExpressionNode getExpression() {
		// Without an expression the item stands for itself, so callers always get a node to print
		// or evaluate.
		return expression != null ? expression : this;
	}

	@Override
	public Literal getValue() {
		// A bare column has no value of its own here and reads as NULL, just as isConstant is
		// false for it.
		return expression != null ? expression.getValue() : Literal.NULL;
	}

	@Override
	public boolean isConstant() {
		return expression != null && expression.isConstant();
	}

	@Override
	public String toSql() {
		if (expression != null) {
			return expression.toSql();
		}
		// A star is kept as it is, while other names and the qualifier go through
		// SqlLiterals.identifier, giving qualifier.column.
		String col = "*".equals(name) ? name : SqlLiterals.identifier(name);
		return qualifier == null ? col : SqlLiterals.identifier(qualifier) + "." + col;
	}
}
