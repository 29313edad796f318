/*
 * Adds getResult, which snapshots the row's current first values into a QueryResult.
 */
package PrivoRa;

/**
 * An output row of an operation; its result is a snapshot of the values it holds.
 */
public class ResponseRowset extends RequestParams {
	public QueryResult getResult() {
		return new QueryResult(this);
	}
}
