/*
 * A list of query parameters with a case-insensitive lookup by name; a leading @ on a stored name
 * is ignored, and the first match wins.
 */
package PrivoRa;

import java.util.ArrayList;

/**
 * The named values of a DbSession statement.
 */
public class ParameterList extends ArrayList<QueryParameter> {
	/** The parameter of that name, matched without regard to case or a leading '@', or null. */
	public QueryParameter find(String name) {
		for (QueryParameter p : this) {
			if (p.getName().replaceFirst("^@", "").equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}
}
