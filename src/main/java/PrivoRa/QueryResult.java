/*
 * Copies a row into a case-insensitive map when it is built, so later changes to the row don't
 * show here.
 */
package PrivoRa;

import java.util.Map;
import java.util.TreeMap;

/**
 * The values of one response row, read by name without regard to case.
 */
public class QueryResult {
	private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	QueryResult(RequestParams row) {
		for (String n : row.names()) {
			// Only the first value of each name is kept, and the rest of the list is dropped.
			values.put(n, row.get(n));
		}
	}

	public String getValue(String name) {
		return values.get(name);
	}
}
