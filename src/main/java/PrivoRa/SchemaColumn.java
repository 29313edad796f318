/*
 * Pairs a table name with a case-insensitive property map, seeded with the id; getProperty gives
 * null for any other name.
 */
package PrivoRa;

import java.util.Map;
import java.util.TreeMap;

/**
 * One table of the service's catalog: its name and properties such as its "id".
 */
public class SchemaColumn {
	private final String tableName;
	private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public SchemaColumn(String tableName, String id) {
		this.tableName = tableName;
		properties.put("id", id);
	}

	public String getTableName() {
		return tableName;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}
}
