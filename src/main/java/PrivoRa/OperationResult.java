/*
 * Accumulates rows as value arrays in insertion order, alongside the query info and source given
 * at construction; getRows returns the list itself.
 */
package PrivoRa;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a component operation collects, one per parsed field.
 */
public class OperationResult {
	final QueryInfo queryInfo;
	final QuerySource source;
	private final List<Object[]> rows = new ArrayList<>();

	public OperationResult(QueryInfo queryInfo, QuerySource source, int outputColsMode, int sessionMode) {
		this.queryInfo = queryInfo;
		this.source = source;
	}

	public void addRow(Object... values) {
		rows.add(values);
	}

	public List<Object[]> getRows() {
		return rows;
	}
}
