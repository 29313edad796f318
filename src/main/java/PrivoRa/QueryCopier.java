/*
 * Static helpers that return a fresh empty output row, or a new bag filled by merging every value
 * of another one.
 */
package PrivoRa;

/**
 * Creates output rows and copies parameter bags.
 */
public final class QueryCopier {
	private QueryCopier() {
	}

	public static RequestParams createRowset() {
		return new ResponseRowset();
	}

	public static RequestParams copy(RequestParams p) {
		RequestParams c = new RequestParams();
		StringUtils.mergeParams(p, c, true);
		return c;
	}
}
