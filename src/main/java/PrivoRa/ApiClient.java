/*
 * Runs a full-table SELECT on the same connection and turns each row into RequestParams keyed by
 * column name, with every value converted to text by TypeConverter.asString. The whole result is
 * read before any row is converted.
 */
package PrivoRa;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads rows through the driver itself: fetch runs SELECT * FROM its argument (a table expression,
 * as the source of INSERT ... SELECT gives it) and returns each row by column name.
 */
public class ApiClient {
	private final Connection connection;

	ApiClient(Connection connection) {
		this.connection = connection;
	}

	public RequestParams[] fetch(String source) throws Exception {
		Command c = new Command(connection, null, "SELECT * FROM " + source, new Object[0], 0);
		c.execute();
		List<RequestParams> rows = new ArrayList<RequestParams>();
		for (Object[] row : c.getRows()) {
			RequestParams r = new RequestParams();
			for (int i = 0; i < row.length; i++) {
				// Column i of the command lines up with cell i of every row.
				r.set(c.getColumns()[i].getName(), TypeConverter.asString(row[i], null));
			}
			rows.add(r);
		}
		return rows.toArray(new RequestParams[0]);
	}
}
