/*
 * Answers JDBC questions about a fixed column array. Each call first checks the 1-based index
 * through column, so an out-of-range index always throws, even where the answer is a constant.
 * Per-column facts come from each Column, and the type name and Java class name are derived from
 * its type code by SqlTypeNames and TypeMapper. Table, catalog and schema are the same for every
 * column.
 */
package PrivoRa;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Describes a result's columns: the label is the column's name, the types come from its
 * java.sql.Types code, the table from the query and the catalog and schema from the connection.
 */
public abstract class AbstractResultSetMetaData implements ResultSetMetaData {
	private final Connection connection;
	private final Column[] columns;
	private final SelectQuery query;

	protected AbstractResultSetMetaData(Connection connection, Column[] columns, SelectQuery query) {
		this.connection = connection;
		this.columns = columns;
		this.query = query;
	}

	/**
	 * The shared bounds check: the index must lie in 1..count, so with 4 columns an index of 0 or
	 * 5 throws.
	 */
	private Column column(int index) throws SQLException {
		if (index < 1 || index > columns.length) {
			throw new SQLException("Column index " + index + " is out of range.");
		}
		return columns[index - 1];
	}

	public int getColumnCount() {
		return columns.length;
	}
	public String getColumnLabel(int index) throws SQLException {
		return column(index).getName();
	}
	public String getColumnName(int index) throws SQLException {
		return column(index).getName();
	}
	public int getColumnType(int index) throws SQLException {
		return column(index).getDataType();
	}
	public String getColumnTypeName(int index) throws SQLException {
		return SqlTypeNames.getName(column(index).getDataType());
	}
	public String getColumnClassName(int index) throws SQLException {
		return TypeMapper.getJavaClassName(column(index).getDataType());
	}
	public int getColumnDisplaySize(int index) throws SQLException {
		return column(index).getSize();
	}
	public int getPrecision(int index) throws SQLException {
		return column(index).getPrecision();
	}
	public int getScale(int index) throws SQLException {
		return column(index).getScale();
	}

	public String getTableName(int index) throws SQLException {
		// Called only for its bounds check; the table name is "" when there is no query or the
		// query names no table.
		column(index);
		return query == null || query.getTableName() == null ? "" : query.getTableName();
	}

	public String getCatalogName(int index) throws SQLException {
		column(index);
		return connection.getCatalog();
	}

	public String getSchemaName(int index) throws SQLException {
		column(index);
		return connection.getSchema();
	}

	public int isNullable(int index) throws SQLException {
		// Maps the column's flag to one of two JDBC constants; columnNullableUnknown is never
		// returned.
		return column(index).isNullable() ? columnNullable : columnNoNulls;
	}

	public boolean isSigned(int index) throws SQLException {
		// Only the numeric type codes count as signed; text, date and binary columns report false.
		switch (column(index).getDataType()) {
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
		case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
			return true;
		default:
			return false;
		}
	}

	public boolean isReadOnly(int index) throws SQLException {
		return column(index).isReadOnly();
	}
	public boolean isWritable(int index) throws SQLException {
		return !column(index).isReadOnly();
	}

	/**
	 * This and the methods below give constant answers and call column only for its bounds check.
	 */
	public boolean isDefinitelyWritable(int index) throws SQLException {
		column(index);
		return false;
	}

	public boolean isAutoIncrement(int index) throws SQLException {
		column(index);
		return false;
	}

	/** Text compares without regard to case, as the service filters it. */
	public boolean isCaseSensitive(int index) throws SQLException {
		column(index);
		return false;
	}

	public boolean isSearchable(int index) throws SQLException {
		column(index);
		return true;
	}

	public boolean isCurrency(int index) throws SQLException {
		column(index);
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return AbstractStatement.unwrap(this, iface);
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
