/*
 * Holds a column's description, and Command builds these for result columns. Precision always
 * equals size and scale is always 0. Nullability and read-only state come only from the
 * properties, never from constructor arguments.
 */
package PrivoRa;

import java.util.Map;
import java.util.TreeMap;

/**
 * A column of a table or a result: its name, java.sql.Types type, size and the properties the
 * schema gives it (names matched without regard to case).
 */
public class Column {
	private final String name;
	private final int dataType;
	private final int size;
	private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public Column(String name, int dataType, int size) {
		this.name = name;
		this.dataType = dataType;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public int getDataType() {
		return dataType;
	}

	public int getSize() {
		return size;
	}

	public int getPrecision() {
		return size;
	}

	public int getScale() {
		return 0;
	}

	public boolean isNullable() {
		// With no IsNullable property the column counts as nullable, and with no IsReadOnly it
		// counts as writable.
		return StringUtils.parseBoolean(getProperty("IsNullable"), true);
	}

	public boolean isReadOnly() {
		return StringUtils.parseBoolean(getProperty("IsReadOnly"), false);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/** A column of a fixed table layout; of the full description, name, type, size and properties are kept. */
	public Column(int ordinal, String catalog, String schema, String table, String alias, String name, String typeName,
			int dataType, int columnSize, int precision, int scale, boolean key, boolean autoIncrement, boolean readOnly,
			boolean nullable, boolean searchable, boolean caseSensitive, boolean currency, String defaultValue,
			String description, Map<String, String> properties) {
		this(name, dataType, columnSize);
		if (properties != null) {
			// The entries are copied in, so later changes to the given map do not reach the
			// column.
			this.properties.putAll(properties);
		}
	}
}
