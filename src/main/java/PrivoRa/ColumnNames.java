/*
 * Both names go through StringUtils.normalizeName and match only when the normalized forms are
 * equal.
 */
package PrivoRa;

/**
 * Matches a column name as SQL writes it against a schema name: case, spaces and punctuation do
 * not count, so "Email Address" matches EmailAddress.
 */
public final class ColumnNames {
	private ColumnNames() {
	}

	public static boolean matches(String schemaName, String sqlName) {
		return StringUtils.areEqual(StringUtils.normalizeName(schemaName), StringUtils.normalizeName(sqlName));
	}
}
