package PrivoRa;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a status table in the destination database, or checks the one there.
 */
final class StatusTableStore {
	private StatusTableStore() {
	}

	/**
	 * Drops the table first when recreate is set. A missing table is created with the context's
	 * columns; an existing one must match the current table's layout.
	 */
	static void ensureTable(DbSession session, StatusTableContext context, boolean recreate) throws SQLException {
		String table = context.getTableName();
		if (recreate) {
			session.execute("DROP TABLE IF EXISTS " + table, null);
		}
		DatabaseMetaData meta = session.getConnection().getMetaData();
		String stored = table;
		if (meta.storesUpperCaseIdentifiers()) {
			stored = table.toUpperCase();
		} else if (meta.storesLowerCaseIdentifiers()) {
			stored = table.toLowerCase();
		}
		List<Column> existing = new ArrayList<Column>();
		try (ResultSet rs = meta.getColumns(null, null, stored, null)) {
			while (rs.next()) {
				existing.add(new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE")));
			}
		}
		if (existing.isEmpty()) {
			StringBuilder sql = new StringBuilder();
			for (Column c : context.getColumns()) {
				int type = c.getDataType();
				// The explicit NULL keeps MariaDB from making a TIMESTAMP column NOT NULL.
				sql.append(sql.length() > 0 ? ", " : "").append(c.getName()).append(' ')
						.append(type == Types.TIMESTAMP || type == Types.INTEGER ? SqlTypeNames.getName(type) : "VARCHAR(" + c.getSize() + ")").append(" NULL");
			}
			session.execute("CREATE TABLE " + table + " (" + sql + ")", null);
		} else if (!StatusTableRegistry.getCurrent().matchesColumns(existing.toArray(new Column[0]))) {
			throw ServiceErrors.create("The status table " + table + " exists with a different layout.");
		}
	}
}
