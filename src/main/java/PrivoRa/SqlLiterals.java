package PrivoRa;

import java.util.regex.Pattern;

/** SQL text of literals and identifiers. */
public final class SqlLiterals {
	private static final Pattern PLAIN = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");

	private SqlLiterals() {
	}

	/** NULL; 'text' with ' doubled for strings and datetimes; numbers as they are; TRUE or FALSE. */
	public static String format(Literal l) {
		if (l.isNull()) {
			return "NULL";
		}
		if (l.getType() == LiteralType.NUMBER) {
			return l.getText();
		}
		if (l.getType() == LiteralType.BOOLEAN) {
			return Boolean.parseBoolean(l.getText()) ? "TRUE" : "FALSE";
		}
		return "'" + l.getText().replace("'", "''") + "'";
	}

	/** The name as it is when plain, else in brackets with ] doubled. */
	public static String identifier(String name) {
		if (PLAIN.matcher(name).matches() && !SqlParser.isKeyword(name)) {
			return name;
		}
		return "[" + name.replace("]", "]]") + "]";
	}
}
