/*
 * Keeps per-table row lists and declared columns in two maps keyed by lower-cased name, all under
 * the object's lock. createTable also records the table that setColumns applies to, so columns
 * must be set right after that table is created.
 */
package PrivoRa;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tables an operation leaves behind for the caller, such as LastResultInfo (read with
 * SELECT * FROM LastResultInfo). A table with no declared columns takes its columns from its rows.
 */
public class ResultInfoStore {
	private final Map<String, List<RequestParams>> rows = new HashMap<String, List<RequestParams>>();
	private final Map<String, Column[]> columns = new HashMap<String, Column[]>();
	private String last;

	/** Drops the table and creates it again, empty. */
	public synchronized void createTable(String table) {
		// Names are lower-cased here and in every lookup, so any casing of a name reaches the same
		// table.
		last = table.toLowerCase();
		rows.put(last, new ArrayList<RequestParams>());
		columns.put(last, new Column[0]);
	}

	/** The columns of the table created last. */
	public synchronized void setColumns(Column[] cols) {
		columns.put(last, cols);
	}

	public synchronized void addRow(String table, RequestParams row) {
		// The table must first have been made with createTable.
		rows.get(table.toLowerCase()).add(row);
	}

	public synchronized RequestParams[] getRows(String table) {
		List<RequestParams> list = rows.get(table.toLowerCase());
		// An unknown table gives an empty array; the array is a new one, so later addRow calls
		// don't change it.
		return list == null ? new RequestParams[0] : list.toArray(new RequestParams[0]);
	}

	/** The declared columns, or else the names the rows bring, in first-seen order. */
	public synchronized Column[] getColumns(String table) {
		Column[] declared = columns.get(table.toLowerCase());
		// The empty array that createTable stores counts as undeclared.
		if (declared != null && declared.length > 0) {
			return declared;
		}
		Map<String, Column> found = new java.util.LinkedHashMap<String, Column>();
		for (RequestParams row : getRows(table)) {
			for (String n : row.names()) {
				// Names are deduplicated without regard to case, keeping the first spelling; every
				// inferred column is VARCHAR of 255.
				found.putIfAbsent(n.toLowerCase(), new Column(n, Types.VARCHAR, 255));
			}
		}
		return found.values().toArray(new Column[0]);
	}
}
