package PrivoRa;

import java.sql.JDBCType;

/**
 * Names of java.sql.Types codes.
 */
final class SqlTypeNames {
	private SqlTypeNames() {
	}

	/** The JDBC name of a java.sql.Types code ("VARCHAR"); an unknown code throws IllegalArgumentException. */
	static String getName(int sqlType) {
		return JDBCType.valueOf(sqlType).getName();
	}
}
