/*
 * Maps each case-insensitive name to a list of values and records names in the order they were
 * first set. The list helper creates the map entry and the order entry together, so the two stay
 * in step. Rows are filled by set and putAt, or for positional data through a column map and
 * setRowData.
 */
package PrivoRa;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A bag of named value lists, the parameters and rows that operations pass around. Names match
 * without regard to case; setting a name that ends in '#' appends to the list of that name.
 */
public class RequestParams {
	private final Map<String, List<String>> values = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
	private final List<String> order = new ArrayList<String>();
	private boolean newRow;
	private Map<String, Integer> columnMap;

	public String get(String name) {
		return getAt(name, 0);
	}

	public String getAt(String name, int index) {
		List<String> list = values.get(name);
		// An unknown name or an out-of-range index gives null instead of throwing; a slot padded
		// by putAt also reads null.
		return list == null || index >= list.size() ? null : list.get(index);
	}

	/** "name#" appends value; any other name replaces the list, and a null value removes it. */
	public void set(String name, String value) {
		if (name.endsWith("#")) {
			// For "tags#" the value is added to the list named "tags", and the name keeps its
			// first-set place.
			list(name.substring(0, name.length() - 1)).add(value);
		} else if (value == null) {
			values.remove(name);
			// The order list must lose the name too, or names() would still report it;
			// equalsIgnoreCase matches the map's case rule.
			order.removeIf(name::equalsIgnoreCase);
		} else {
			List<String> list = list(name);
			// Reusing the same list keeps the name's original place in names().
			list.clear();
			list.add(value);
		}
	}

	public void putAt(String name, String value, int index) {
		List<String> list = list(name);
		// Pads with nulls up to the index: putAt("a", "x", 2) on a new name gives [null, null,
		// "x"].
		while (list.size() <= index) {
			list.add(null);
		}
		list.set(index, value);
	}

	public int count(String name) {
		List<String> list = values.get(name);
		return list == null ? 0 : list.size();
	}

	/** The names in the order they were first set. */
	public Iterable<String> names() {
		// Returns a copy, so callers may set names while they iterate.
		return new ArrayList<String>(order);
	}

	/** Copies the whole value list of name from another bag. */
	void copyList(RequestParams from, String name) {
		List<String> list = list(name);
		list.clear();
		// The other bag must hold the name. The values are copied into this bag's own list, so
		// later changes to either list don't reach the other.
		list.addAll(from.values.get(name));
	}

	public void setNewRow(boolean newRow) {
		this.newRow = newRow;
	}

	public void setColumnMap(Map<String, Integer> columnMap) {
		this.columnMap = columnMap;
	}

	/** With a column map set, each mapped name takes the value at its position, in position order. */
	public void setRowData(Vector<String> data) {
		// Requires setColumnMap first. Map {b=0, a=2} with data [x, y, z] sets b to x and then a
		// to z, so a new bag lists b before a.
		List<Map.Entry<String, Integer>> mapped = new ArrayList<Map.Entry<String, Integer>>(columnMap.entrySet());
		mapped.sort(Map.Entry.comparingByValue());
		for (Map.Entry<String, Integer> e : mapped) {
			putAt(e.getKey(), data.get(e.getValue()), 0);
		}
	}

	private List<String> list(String name) {
		List<String> list = values.get(name);
		if (list == null) {
			list = new ArrayList<String>();
			values.put(name, list);
			order.add(name);
		}
		return list;
	}
}
