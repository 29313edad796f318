/*
 * Stores a possibly qualified table name as parts plus an optional alias, and prints it with each
 * part passed through SqlLiterals.identifier.
 */
package PrivoRa;

/** A table named in FROM, JOIN or as a statement's target: dotted name parts and an alias. */
public class TableRef {
	private final String[] parts;
	private final String alias;

	public TableRef(String[] parts, String alias) {
		this.parts = parts;
		this.alias = alias;
	}

	/** The last part of the name, unquoted. */
	public String getName() {
		return parts[parts.length - 1];
	}

	/** The parts before the name joined with '.', or null. */
	public String getQualifier() {
		// For parts db, sch, t the qualifier is db.sch; a single part has none.
		return parts.length > 1 ? String.join(".", java.util.Arrays.copyOf(parts, parts.length - 1)) : null;
	}

	public String getAlias() {
		return alias;
	}

	public String toSql() {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			sb.append(sb.length() > 0 ? "." : "").append(SqlLiterals.identifier(p));
		}
		// A null alias prints the dotted name alone.
		return alias == null ? sb.toString() : sb + " AS " + SqlLiterals.identifier(alias);
	}
}
