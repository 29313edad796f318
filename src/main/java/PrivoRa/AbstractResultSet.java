/*
 * Serves a command's columns and rows, taken once when the object is built, through the JDBC
 * cursor and getter API. Every cursor move goes through moveTo, which checks the closed flag and
 * clamps position into 0..size + 1. Every getter goes through value, which checks the cursor and
 * the index, records wasNull and hands the raw cell to TypeConverter for the requested type; label
 * getters first resolve the label with findColumn. Metadata comes from the driver and the owning
 * statement from the command, and every update, insert or delete call throws.
 */
package PrivoRa;

import cdata.jdbc.oracleeloqua.OracleEloquaDriver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static PrivoRa.AbstractStatement.unsupported;

/**
 * A read-only cursor over a command's rows, all in memory, so it moves freely in both directions.
 * Indexes are 1-based; labels are matched without regard to case.
 */
public abstract class AbstractResultSet implements ResultSet {
	/**
	 * Supplies the columns, rows, query and owning statement.
	 */
	private final Command command;
	private final Connection connection;
	private final Column[] columns;
	private final List<Object[]> rows;
	/**
	 * Cursor slot: 0 before the first row, 1..size on a row, size + 1 after the last; moveTo keeps
	 * it in that range.
	 */
	private int position;
	/**
	 * Set by every cell read; getObject with a class reads it to return null instead of a
	 * primitive default.
	 */
	private boolean wasNull;
	private boolean closed;
	/**
	 * Fetch size and direction are only stored and returned, so neither changes what is read,
	 * since every row is already in memory.
	 */
	private int fetchSize;
	private int fetchDirection = FETCH_FORWARD;

	protected AbstractResultSet(Command command, Connection connection) {
		this.command = command;
		this.connection = connection;
		// Later reads all go through these two references.
		this.columns = command.getColumns();
		this.rows = command.getRows();
	}

	/** The value at the 1-based index of the current row; it sets wasNull. */
	private Object value(int index) throws SQLException {
		// Re-running moveTo on the current slot makes a read from a closed result set throw the
		// closed error before the row check.
		moveTo(position);
		if (position < 1 || position > rows.size()) {
			throw new SQLException("The cursor is not on a row.");
		}
		if (index < 1 || index > columns.length) {
			throw new SQLException("Column index " + index + " is out of range.");
		}
		// Both position and index are 1-based, hence the two minus ones.
		Object v = rows.get(position - 1)[index - 1];
		wasNull = v == null;
		return v;
	}

	/**
	 * A linear scan that ignores case: with duplicate names the first column wins, and a null
	 * label matches nothing and throws.
	 */
	public int findColumn(String label) throws SQLException {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].getName().equalsIgnoreCase(label)) {
				return i + 1;
			}
		}
		throw new SQLException("Column " + label + " not found.");
	}

	public boolean wasNull() {
		return wasNull;
	}
	/**
	 * The cell comes back as stored, with no conversion.
	 */
	public Object getObject(int index) throws SQLException {
		return value(index);
	}
	public String getString(int index) throws SQLException {
		return TypeConverter.asString(value(index), null);
	}
	public boolean getBoolean(int index) throws SQLException {
		return TypeConverter.asBoolean(value(index));
	}
	public byte getByte(int index) throws SQLException {
		// Narrows the int by a cast, so values out of range wrap: 300 reads as byte 44, and 70000
		// read as a short gives 4464.
		return (byte) getInt(index);
	}
	public short getShort(int index) throws SQLException {
		return (short) getInt(index);
	}
	public int getInt(int index) throws SQLException {
		// A null cell gives the default 0; only wasNull tells it apart from a real zero.
		return TypeConverter.asInt(value(index), 0);
	}
	public long getLong(int index) throws SQLException {
		return TypeConverter.asLong(value(index), 0);
	}
	public float getFloat(int index) throws SQLException {
		// Goes through getDouble, so a null cell also reads 0 here.
		return (float) getDouble(index);
	}
	public double getDouble(int index) throws SQLException {
		return TypeConverter.asDouble(value(index), 0);
	}
	public BigDecimal getBigDecimal(int index) throws SQLException {
		return TypeConverter.asBigDecimal(value(index));
	}

	public BigDecimal getBigDecimal(int index, int scale) throws SQLException {
		BigDecimal v = getBigDecimal(index);
		// Rounds half up to the requested scale: 2.345 at scale 2 gives 2.35, and 2.344 gives
		// 2.34.
		return v == null ? null : v.setScale(scale, RoundingMode.HALF_UP);
	}

	/** Binary values as they are; any other value as its text in UTF-8. */
	public byte[] getBytes(int index) throws SQLException {
		Object v = value(index);
		// A non-binary cell is read twice, here and in getString; both reads are of the same row
		// and column.
		return v == null || v instanceof byte[] ? (byte[]) v : getString(index).getBytes(StandardCharsets.UTF_8);
	}

	public Blob getBlob(int index) throws SQLException {
		byte[] v = getBytes(index);
		// Each call wraps the bytes in a new BlobData; no Blob is kept between calls.
		return v == null ? null : new BlobData(v);
	}

	public InputStream getBinaryStream(int index) throws SQLException {
		byte[] v = getBytes(index);
		return v == null ? null : new ByteArrayInputStream(v);
	}

	public Reader getCharacterStream(int index) throws SQLException {
		String v = getString(index);
		// A null cell gives a null reader, not an empty one.
		return v == null ? null : new StringReader(v);
	}

	public Date getDate(int index) throws SQLException {
		// Dates, times and timestamps are converted by TypeConverter from whatever the cell holds.
		return TypeConverter.asDate(value(index));
	}
	public Time getTime(int index) throws SQLException {
		return TypeConverter.asTime(value(index));
	}
	public Timestamp getTimestamp(int index) throws SQLException {
		return TypeConverter.asTimestamp(value(index));
	}

	public <T> T getObject(int index, Class<T> type) throws SQLException {
		Object v;
		// Each listed class goes through its typed getter, so conversion matches the plain
		// methods. Any other class gets the raw cell, and type.cast then throws ClassCastException
		// unless the cell is already of that class.
		if (type == String.class) {
			v = getString(index);
		} else if (type == Integer.class) {
			v = getInt(index);
		} else if (type == Long.class) {
			v = getLong(index);
		} else if (type == Double.class) {
			v = getDouble(index);
		} else if (type == BigDecimal.class) {
			v = getBigDecimal(index);
		} else if (type == Boolean.class) {
			v = getBoolean(index);
		} else if (type == Timestamp.class) {
			v = getTimestamp(index);
		} else if (type == Date.class) {
			v = getDate(index);
		} else if (type == Time.class) {
			v = getTime(index);
		} else {
			v = value(index);
		}
		// Primitive getters give 0 or false for null, so wasNull, set by the read above, turns
		// them back into null: a null INTEGER cell read as Integer.class gives null, not 0.
		return wasNull ? null : type.cast(v);
	}

	/**
	 * The type map is not consulted; the plain value comes back.
	 */
	public Object getObject(int index, Map<String, Class<?>> map) throws SQLException {
		return getObject(index);
	}
	public String getNString(int index) throws SQLException {
		return getString(index);
	}
	public Reader getNCharacterStream(int index) throws SQLException {
		return getCharacterStream(index);
	}
	/**
	 * The calendar is ignored here and in the other Calendar overloads, so conversion is the same
	 * as without one.
	 */
	public Date getDate(int index, Calendar cal) throws SQLException {
		return getDate(index);
	}
	public Time getTime(int index, Calendar cal) throws SQLException {
		return getTime(index);
	}
	public Timestamp getTimestamp(int index, Calendar cal) throws SQLException {
		return getTimestamp(index);
	}
	/**
	 * The label overloads below resolve the column with findColumn and then delegate to the index
	 * form, so they share its checks, conversions and wasNull handling.
	 */
	public Object getObject(String label) throws SQLException {
		return getObject(findColumn(label));
	}
	public String getString(String label) throws SQLException {
		return getString(findColumn(label));
	}
	public boolean getBoolean(String label) throws SQLException {
		return getBoolean(findColumn(label));
	}
	public byte getByte(String label) throws SQLException {
		return getByte(findColumn(label));
	}
	public short getShort(String label) throws SQLException {
		return getShort(findColumn(label));
	}
	public int getInt(String label) throws SQLException {
		return getInt(findColumn(label));
	}
	public long getLong(String label) throws SQLException {
		return getLong(findColumn(label));
	}
	public float getFloat(String label) throws SQLException {
		return getFloat(findColumn(label));
	}
	public double getDouble(String label) throws SQLException {
		return getDouble(findColumn(label));
	}
	public BigDecimal getBigDecimal(String label) throws SQLException {
		return getBigDecimal(findColumn(label));
	}
	public BigDecimal getBigDecimal(String label, int scale) throws SQLException {
		return getBigDecimal(findColumn(label), scale);
	}
	public byte[] getBytes(String label) throws SQLException {
		return getBytes(findColumn(label));
	}
	public Blob getBlob(String label) throws SQLException {
		return getBlob(findColumn(label));
	}
	public InputStream getBinaryStream(String label) throws SQLException {
		return getBinaryStream(findColumn(label));
	}
	public Reader getCharacterStream(String label) throws SQLException {
		return getCharacterStream(findColumn(label));
	}
	public Date getDate(String label) throws SQLException {
		return getDate(findColumn(label));
	}
	public Time getTime(String label) throws SQLException {
		return getTime(findColumn(label));
	}
	public Timestamp getTimestamp(String label) throws SQLException {
		return getTimestamp(findColumn(label));
	}
	public <T> T getObject(String label, Class<T> type) throws SQLException {
		return getObject(findColumn(label), type);
	}
	public Object getObject(String label, Map<String, Class<?>> map) throws SQLException {
		return getObject(findColumn(label));
	}
	public String getNString(String label) throws SQLException {
		return getString(findColumn(label));
	}
	public Reader getNCharacterStream(String label) throws SQLException {
		return getCharacterStream(findColumn(label));
	}
	public Date getDate(String label, Calendar cal) throws SQLException {
		return getDate(findColumn(label));
	}
	public Time getTime(String label, Calendar cal) throws SQLException {
		return getTime(findColumn(label));
	}
	public Timestamp getTimestamp(String label, Calendar cal) throws SQLException {
		return getTimestamp(findColumn(label));
	}
	public ResultSetMetaData getMetaData() throws SQLException {
		// Builds a new metadata object on each call from the connection, these columns and the
		// command's query.
		return OracleEloquaDriver.newMetaData(connection, columns, command.getQuery());
	}
	public Statement getStatement() {
		// Returns the statement the command holds; none is kept here.
		return command.getStatement();
	}

	/** Moves to the 1-based row (0 is before the first, size + 1 after the last); true when on a row. */
	private boolean moveTo(int row) throws SQLException {
		// Checked before anything else, so a closed set never moves and position stays as it was.
		if (closed) {
			throw new SQLException("The result set is closed.");
		}
		// Clamps, so overshooting parks the cursor just outside the rows: with 3 rows, moveTo(7)
		// leaves position 4 and moveTo(-2) leaves 0, and both return false.
		position = Math.max(0, Math.min(row, rows.size() + 1));
		return position >= 1 && position <= rows.size();
	}

	public boolean next() throws SQLException {
		// Past the last row, next keeps returning false, because the clamp holds position at size
		// + 1.
		return moveTo(position + 1);
	}
	public boolean previous() throws SQLException {
		// Before the first row, previous returns false and stays at 0.
		return moveTo(position - 1);
	}
	public boolean first() throws SQLException {
		// On an empty set, slot 1 is also the after-last slot, so first leaves the cursor there
		// and returns false.
		return moveTo(1);
	}
	public boolean last() throws SQLException {
		// On an empty set this is slot 0, before the first row, and it returns false.
		return moveTo(rows.size());
	}
	public void beforeFirst() throws SQLException {
		moveTo(0);
	}
	public void afterLast() throws SQLException {
		moveTo(rows.size() + 1);
	}

	/** A negative row counts from the end: -1 is the last row. */
	public boolean absolute(int row) throws SQLException {
		// With 5 rows, -1 maps to 5 and -5 to 1, while -6 maps to 0, before the first row; 0
		// itself also means before the first row.
		return moveTo(row >= 0 ? row : rows.size() + 1 + row);
	}

	public boolean relative(int rows) throws SQLException {
		// Clamped like every move, so a large jump stops just outside the rows instead of failing.
		return moveTo(position + rows);
	}
	public int getRow() {
		// Gives 0 both before the first row and after the last.
		return position <= rows.size() ? position : 0;
	}
	public boolean isBeforeFirst() {
		// This test and the three below are all false on an empty set, whatever position holds.
		return position == 0 && !rows.isEmpty();
	}
	public boolean isAfterLast() {
		return position > rows.size() && !rows.isEmpty();
	}
	public boolean isFirst() {
		return position == 1 && !rows.isEmpty();
	}
	public boolean isLast() {
		return position == rows.size() && !rows.isEmpty();
	}
	public void close() {
		// Only sets the flag; the rows stay referenced, and every later move or cell read throws.
		closed = true;
	}
	public boolean isClosed() {
		return closed;
	}
	public int getType() {
		// The rows are a fixed in-memory list the cursor can walk both ways, so no later change
		// reaches them.
		return TYPE_SCROLL_INSENSITIVE;
	}
	public int getConcurrency() {
		return CONCUR_READ_ONLY;
	}
	public int getHoldability() {
		return HOLD_CURSORS_OVER_COMMIT;
	}
	public int getFetchSize() {
		// Stays 0 until it is set.
		return fetchSize;
	}
	public void setFetchSize(int rows) {
		fetchSize = rows;
	}
	public int getFetchDirection() {
		return fetchDirection;
	}
	public void setFetchDirection(int direction) {
		fetchDirection = direction;
	}
	/**
	 * Rows are never changed here, so these three always report false.
	 */
	public boolean rowUpdated() {
		return false;
	}
	public boolean rowInserted() {
		return false;
	}
	public boolean rowDeleted() {
		return false;
	}
	public SQLWarning getWarnings() {
		// No warnings are ever recorded, so there is nothing to return or clear.
		return null;
	}
	public void clearWarnings() {
	}
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwrapping is shared with the statement classes through AbstractStatement.
		return AbstractStatement.unwrap(this, iface);
	}
	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}

	/**
	 * This method and every update, insert, refresh and unsupported getter below throw the
	 * exception AbstractStatement.unsupported builds, which matches the read-only concurrency
	 * reported above.
	 */
	public void cancelRowUpdates() throws SQLException {
		throw unsupported();
	}
	public void deleteRow() throws SQLException {
		throw unsupported();
	}
	public Array getArray(String label) throws SQLException {
		throw unsupported();
	}
	public Array getArray(int index) throws SQLException {
		throw unsupported();
	}
	public InputStream getAsciiStream(String label) throws SQLException {
		throw unsupported();
	}
	public InputStream getAsciiStream(int index) throws SQLException {
		throw unsupported();
	}
	public Clob getClob(String label) throws SQLException {
		throw unsupported();
	}
	public Clob getClob(int index) throws SQLException {
		throw unsupported();
	}
	public String getCursorName() throws SQLException {
		throw unsupported();
	}
	public NClob getNClob(String label) throws SQLException {
		throw unsupported();
	}
	public NClob getNClob(int index) throws SQLException {
		throw unsupported();
	}
	public Ref getRef(String label) throws SQLException {
		throw unsupported();
	}
	public Ref getRef(int index) throws SQLException {
		throw unsupported();
	}
	public RowId getRowId(String label) throws SQLException {
		throw unsupported();
	}
	public RowId getRowId(int index) throws SQLException {
		throw unsupported();
	}
	public SQLXML getSQLXML(String label) throws SQLException {
		throw unsupported();
	}
	public SQLXML getSQLXML(int index) throws SQLException {
		throw unsupported();
	}
	public URL getURL(String label) throws SQLException {
		throw unsupported();
	}
	public URL getURL(int index) throws SQLException {
		throw unsupported();
	}
	public InputStream getUnicodeStream(String label) throws SQLException {
		throw unsupported();
	}
	public InputStream getUnicodeStream(int index) throws SQLException {
		throw unsupported();
	}
	public void insertRow() throws SQLException {
		throw unsupported();
	}
	public void moveToCurrentRow() throws SQLException {
		throw unsupported();
	}
	public void moveToInsertRow() throws SQLException {
		throw unsupported();
	}
	public void refreshRow() throws SQLException {
		throw unsupported();
	}
	public void updateArray(String label, Array x) throws SQLException {
		throw unsupported();
	}
	public void updateArray(int index, Array x) throws SQLException {
		throw unsupported();
	}
	public void updateAsciiStream(String label, InputStream x) throws SQLException {
		throw unsupported();
	}
	public void updateAsciiStream(String label, InputStream x, int length) throws SQLException {
		throw unsupported();
	}
	public void updateAsciiStream(String label, InputStream x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateAsciiStream(int index, InputStream x) throws SQLException {
		throw unsupported();
	}
	public void updateAsciiStream(int index, InputStream x, int length) throws SQLException {
		throw unsupported();
	}
	public void updateAsciiStream(int index, InputStream x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateBigDecimal(String label, BigDecimal x) throws SQLException {
		throw unsupported();
	}
	public void updateBigDecimal(int index, BigDecimal x) throws SQLException {
		throw unsupported();
	}
	public void updateBinaryStream(String label, InputStream x) throws SQLException {
		throw unsupported();
	}
	public void updateBinaryStream(String label, InputStream x, int length) throws SQLException {
		throw unsupported();
	}
	public void updateBinaryStream(String label, InputStream x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateBinaryStream(int index, InputStream x) throws SQLException {
		throw unsupported();
	}
	public void updateBinaryStream(int index, InputStream x, int length) throws SQLException {
		throw unsupported();
	}
	public void updateBinaryStream(int index, InputStream x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateBlob(String label, Blob x) throws SQLException {
		throw unsupported();
	}
	public void updateBlob(String label, InputStream x) throws SQLException {
		throw unsupported();
	}
	public void updateBlob(String label, InputStream x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateBlob(int index, Blob x) throws SQLException {
		throw unsupported();
	}
	public void updateBlob(int index, InputStream x) throws SQLException {
		throw unsupported();
	}
	public void updateBlob(int index, InputStream x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateBoolean(String label, boolean x) throws SQLException {
		throw unsupported();
	}
	public void updateBoolean(int index, boolean x) throws SQLException {
		throw unsupported();
	}
	public void updateBytes(String label, byte[] x) throws SQLException {
		throw unsupported();
	}
	public void updateBytes(int index, byte[] x) throws SQLException {
		throw unsupported();
	}
	public void updateByte(String label, byte x) throws SQLException {
		throw unsupported();
	}
	public void updateByte(int index, byte x) throws SQLException {
		throw unsupported();
	}
	public void updateCharacterStream(String label, Reader x) throws SQLException {
		throw unsupported();
	}
	public void updateCharacterStream(String label, Reader x, int length) throws SQLException {
		throw unsupported();
	}
	public void updateCharacterStream(String label, Reader x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateCharacterStream(int index, Reader x) throws SQLException {
		throw unsupported();
	}
	public void updateCharacterStream(int index, Reader x, int length) throws SQLException {
		throw unsupported();
	}
	public void updateCharacterStream(int index, Reader x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateClob(String label, Clob x) throws SQLException {
		throw unsupported();
	}
	public void updateClob(String label, Reader x) throws SQLException {
		throw unsupported();
	}
	public void updateClob(String label, Reader x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateClob(int index, Clob x) throws SQLException {
		throw unsupported();
	}
	public void updateClob(int index, Reader x) throws SQLException {
		throw unsupported();
	}
	public void updateClob(int index, Reader x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateDate(String label, Date x) throws SQLException {
		throw unsupported();
	}
	public void updateDate(int index, Date x) throws SQLException {
		throw unsupported();
	}
	public void updateDouble(String label, double x) throws SQLException {
		throw unsupported();
	}
	public void updateDouble(int index, double x) throws SQLException {
		throw unsupported();
	}
	public void updateFloat(String label, float x) throws SQLException {
		throw unsupported();
	}
	public void updateFloat(int index, float x) throws SQLException {
		throw unsupported();
	}
	public void updateInt(String label, int x) throws SQLException {
		throw unsupported();
	}
	public void updateInt(int index, int x) throws SQLException {
		throw unsupported();
	}
	public void updateLong(String label, long x) throws SQLException {
		throw unsupported();
	}
	public void updateLong(int index, long x) throws SQLException {
		throw unsupported();
	}
	public void updateNCharacterStream(String label, Reader x) throws SQLException {
		throw unsupported();
	}
	public void updateNCharacterStream(String label, Reader x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateNCharacterStream(int index, Reader x) throws SQLException {
		throw unsupported();
	}
	public void updateNCharacterStream(int index, Reader x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateNClob(String label, NClob x) throws SQLException {
		throw unsupported();
	}
	public void updateNClob(String label, Reader x) throws SQLException {
		throw unsupported();
	}
	public void updateNClob(String label, Reader x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateNClob(int index, NClob x) throws SQLException {
		throw unsupported();
	}
	public void updateNClob(int index, Reader x) throws SQLException {
		throw unsupported();
	}
	public void updateNClob(int index, Reader x, long length) throws SQLException {
		throw unsupported();
	}
	public void updateNString(String label, String x) throws SQLException {
		throw unsupported();
	}
	public void updateNString(int index, String x) throws SQLException {
		throw unsupported();
	}
	public void updateNull(String label) throws SQLException {
		throw unsupported();
	}
	public void updateNull(int index) throws SQLException {
		throw unsupported();
	}
	public void updateObject(String label, Object x) throws SQLException {
		throw unsupported();
	}
	public void updateObject(String label, Object x, int length) throws SQLException {
		throw unsupported();
	}
	public void updateObject(int index, Object x) throws SQLException {
		throw unsupported();
	}
	public void updateObject(int index, Object x, int length) throws SQLException {
		throw unsupported();
	}
	public void updateRef(String label, Ref x) throws SQLException {
		throw unsupported();
	}
	public void updateRef(int index, Ref x) throws SQLException {
		throw unsupported();
	}
	public void updateRowId(String label, RowId x) throws SQLException {
		throw unsupported();
	}
	public void updateRowId(int index, RowId x) throws SQLException {
		throw unsupported();
	}
	public void updateRow() throws SQLException {
		throw unsupported();
	}
	public void updateSQLXML(String label, SQLXML x) throws SQLException {
		throw unsupported();
	}
	public void updateSQLXML(int index, SQLXML x) throws SQLException {
		throw unsupported();
	}
	public void updateShort(String label, short x) throws SQLException {
		throw unsupported();
	}
	public void updateShort(int index, short x) throws SQLException {
		throw unsupported();
	}
	public void updateString(String label, String x) throws SQLException {
		throw unsupported();
	}
	public void updateString(int index, String x) throws SQLException {
		throw unsupported();
	}
	public void updateTimestamp(String label, Timestamp x) throws SQLException {
		throw unsupported();
	}
	public void updateTimestamp(int index, Timestamp x) throws SQLException {
		throw unsupported();
	}
	public void updateTime(String label, Time x) throws SQLException {
		throw unsupported();
	}
	public void updateTime(int index, Time x) throws SQLException {
		throw unsupported();
	}
}
