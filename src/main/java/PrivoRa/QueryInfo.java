/*
 * Holds one table name, which is read through the package-visible field.
 */
package PrivoRa;

/**
 * Names the table whose rows an operation collects.
 */
public class QueryInfo {
	final String tableName;

	public QueryInfo(String tableName) {
		this.tableName = tableName;
	}
}
