/*
 * Holds a constant expression node: a stored object plus an optional LiteralType. SQL text is
 * rendered through SqlLiterals. getObject turns parsed text into a typed Java value only when it
 * is asked for.
 */
package PrivoRa;

import java.math.BigDecimal;

/**
 * A constant. Parsed literals hold their unescaped text, bound parameters the Java object.
 * Literal.NULL has type null and text null.
 */
public class Literal extends ExpressionNode {
	public static final Literal NULL = new Literal(null, null);

	private final LiteralType type;
	private final Object value;

	public Literal(LiteralType type, Object value) {
		this.type = type;
		this.value = value;
	}

	public LiteralType getType() {
		return type;
	}

	public String getText() {
		return value == null ? null : value.toString();
	}

	public boolean isNull() {
		return value == null;
	}

	public String asString(String def) {
		// Byte arrays go through TypeConverter because their own toString would give an identity
		// string; a null value yields def.
		if (value instanceof byte[]) {
			return TypeConverter.asString(value, def);
		}
		return value == null ? def : value.toString();
	}

	/** The typed value: String, Long or BigDecimal, Boolean, Timestamp. */
	public Object getObject() {
		// Only String values with a known type are converted; bound parameter objects and untyped
		// text come back unchanged.
		if (value == null || !(value instanceof String) || type == null) {
			return value;
		}
		String text = (String) value;
		switch (type) {
		case NUMBER:
			BigDecimal d = new BigDecimal(text);
			// Integral text within long range becomes a Long: "42" gives 42L and "1E3" (scale -3)
			// gives 1000L, while "2.50" or "1E30" stay BigDecimal.
			return d.scale() <= 0 && d.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 ? (Object) d.longValue() : d;
		case BOOLEAN:
			return Boolean.valueOf(text);
		case DATETIME:
			try {
				return TypeConverter.asTimestamp(text);
			} catch (Exception e) {
				// Datetime text that cannot be parsed is returned as the raw string instead of
				// failing.
				return text;
			}
		default:
			return text;
		}
	}

	@Override
	public Literal getValue() {
		return this;
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	@Override
	public String toSql() {
		return SqlLiterals.format(this);
	}
}
