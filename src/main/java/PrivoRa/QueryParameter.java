/*
 * Holds a statement parameter's name, SQL type and value. Binding through setValue makes it
 * constant, and getValue turns the value into a typed Literal.
 */
package PrivoRa;

/**
 * A statement parameter, ? or @name. The parser names a ? after the column it is compared with or
 * assigned to, else "Parameter" + its position. It is constant once bound.
 */
public class QueryParameter extends ExpressionNode {
	private String name;
	private final boolean named;
	private int sqlType;
	private Object value;
	private boolean bound;

	public QueryParameter(String name, int sqlType, Object value) {
		this.name = name;
		this.named = true;
		setValue(sqlType, value);
	}

	/**
	 * An unbound parameter starts as VARCHAR with a null value, so getValue gives Literal.NULL and
	 * isConstant gives false until it is bound.
	 */
	QueryParameter(String name, boolean named) {
		this.name = name;
		this.named = named;
		this.sqlType = java.sql.Types.VARCHAR;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	boolean isNamed() {
		return named;
	}

	public int getSqlType() {
		return sqlType;
	}

	/**
	 * This always binds, even with a null value, so isConstant becomes true either way.
	 */
	public void setValue(int type, Object v) {
		this.sqlType = type;
		this.value = v;
		this.bound = true;
	}

	/** A Literal of the bound value. */
	@Override
	public Literal getValue() {
		if (value == null) {
			return Literal.NULL;
		}
		// Anything that isn't a Number, Boolean or Date becomes a STRING literal.
		LiteralType t = LiteralType.STRING;
		if (value instanceof Number) {
			t = LiteralType.NUMBER;
		} else if (value instanceof Boolean) {
			t = LiteralType.BOOLEAN;
		} else if (value instanceof java.util.Date) {
			t = LiteralType.DATETIME;
		}
		return new Literal(t, value);
	}

	@Override
	public boolean isConstant() {
		return bound;
	}

	@Override
	public String toSql() {
		// A positional parameter prints as ? whatever name the parser gave it, so the SQL text
		// keeps its original placeholder.
		return named ? "@" + name : "?";
	}
}
