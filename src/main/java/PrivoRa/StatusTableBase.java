package PrivoRa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A replication status table: one row per replicated query, kept in the destination database. An
 * instance serves as a factory; create gives one wired to a connection and a database session.
 */
public abstract class StatusTableBase {
	/** True when this kind of table is the one StatusTableRegistry holds. */
	public abstract boolean isCurrentTable();

	public abstract boolean matchesColumns(Column[] columns);

	public abstract StatusTableBase create(Connection connection, DbSession session, StatusTableContext context, ReplicationSettings settings);

	/** Creates the table when it is missing, and checks its layout when it is there. */
	public abstract void sync() throws Exception;

	/** The status row of the query, its filters ignored, or null when there is none. */
	public abstract StatusRecord queryStatus(SelectQuery query, String source, String destination) throws Exception;

	public abstract Object getValue(String keyColumn, StatusRecord record) throws Exception;

	/** True when each expected column is in actual (name ignoring case) with the same JDBC type; sizes are not compared. */
	protected static boolean columnsMatch(Column[] expected, Column[] actual) {
		for (Column e : expected) {
			boolean found = false;
			for (Column a : actual) {
				found |= a.getName().equalsIgnoreCase(e.getName()) && a.getDataType() == e.getDataType();
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/** The column names, comma separated. */
	protected static String joinColumnNames(Column[] columns) {
		StringBuilder sb = new StringBuilder();
		for (Column c : columns) {
			sb.append(sb.length() > 0 ? ", " : "").append(c.getName());
		}
		return sb.toString();
	}

	/** The values of the first row the query gives, or null when it gives none. */
	protected static Object[] fetchRow(DbSession session, String sql, ParameterList params) throws SQLException {
		try (PreparedStatement st = session.prepare(sql, params); ResultSet rs = st.executeQuery()) {
			if (!rs.next()) {
				return null;
			}
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getObject(i + 1);
			}
			return row;
		}
	}
}
