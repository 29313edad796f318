/*
 * Loads all search results up front. startWorkers runs session.collect on one thread and blocks
 * until it ends or times out. After that, next walks the buffered rows, and writeTo and readText
 * read the row that next last returned.
 */
package PrivoRa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cursor of a search: startWorkers runs the operation on a worker thread, waiting at most
 * the timeout, and buffers every row it commits; the rows are then read without I/O.
 */
class BufferedCursor implements ResultCursor {
	private final OperationSession session;
	private final Operation op;
	private final RequestParams params;
	/**
	 * The list is synchronized because the worker adds rows on its own thread.
	 */
	private List<RequestParams> rows = Collections.synchronizedList(new ArrayList<RequestParams>());
	private int timeout;
	private int index = -1;

	BufferedCursor(OperationSession session, Operation op, RequestParams params) {
		this.session = session;
		this.op = op;
		this.params = params;
	}

	public void setTimeout(int seconds) {
		timeout = seconds;
	}

	public void startWorkers(int n) throws ServiceException {
		Exception[] failure = new Exception[1];
		Thread worker = new Thread(() -> {
			try {
				session.collect(op, params, rows);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		worker.start();
		try {
			// A timeout of zero or less waits without limit.
			worker.join(timeout > 0 ? timeout * 1000L : 0);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and a worker that is still running is then reported
			// as a timeout.
			Thread.currentThread().interrupt();
		}
		if (worker.isAlive()) {
			worker.interrupt();
			throw ServiceErrors.create("Timeout", "The operation timed out after {0} seconds.", timeout);
		}
		if (failure[0] != null) {
			throw ServiceErrors.wrap(failure[0]);
		}
	}

	public int getRowCount() {
		return rows.size();
	}

	public boolean hasMore() {
		return index + 1 < rows.size();
	}

	public RequestParams next() {
		return hasMore() ? rows.get(++index) : null;
	}

	public void writeTo(ExportSession s) throws ServiceException {
		// next must have returned a row first, since an index of -1 makes get throw.
		RequestParams row = rows.get(index);
		for (String n : row.names()) {
			s.setColumnValue(n, row.get(n));
		}
		s.commit();
	}

	public String readText(int c, int len) {
		List<String> values = new ArrayList<String>();
		for (String n : rows.get(index).names()) {
			values.add(rows.get(index).get(n));
		}
		String v = c < values.size() ? values.get(c) : null;
		// c is a position in the row's name order, and len 3 cuts abcdef to abc.
		return v == null || v.length() <= len ? v : v.substring(0, len);
	}

	public void close() {
		rows = new ArrayList<RequestParams>();
	}
}
