/*
 * Implements ExportSession as a tree of sessions. The root owns the output row, the pending input,
 * objects, properties and the committed list. Children made by executeRequest*, fetchRows and
 * collect reach that state through root and keep only their own header. Sessions differ only in
 * where commit sends the current row, and a caller sets values with setColumnValue and then
 * commits.
 */
package PrivoRa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one session implementation. A root session holds the header (operation parameters), the
 * pending input, the output row being built and the committed rows; the child sessions it makes
 * for steps share its output row and route their commits to a listener, a fetch list, a cursor
 * buffer or the parent.
 */
public class OperationSession implements ExportSession {
	/**
	 * Commit routes: ROOT keeps rows, LISTENER passes them to a ResultListener, PARENT delegates
	 * upward, and COLLECT appends to a caller's list.
	 */
	private static final int ROOT = 0, LISTENER = 1, PARENT = 2, COLLECT = 3;

	private final OperationSession root;
	private final OperationSession parent;
	private final RequestParams header;
	private final int mode;
	private ResultListener listener;
	private List<RequestParams> collected;

	private RequestParams pending = new RequestParams();
	private RequestParams current = QueryCopier.createRowset();
	private final Map<String, Object> objects = new HashMap<String, Object>();
	private final Map<String, String> properties = new HashMap<String, String>();
	private final List<RequestParams> committed = new ArrayList<RequestParams>();

	public OperationSession() {
		this(null, new RequestParams(), ROOT);
	}

	private OperationSession(OperationSession parent, RequestParams header, int mode) {
		this.parent = parent;
		// Every session shares the top session's state, so a row built in a child is the same
		// object the root would commit.
		this.root = parent == null ? this : parent.root;
		this.header = header;
		this.mode = mode;
	}

	/** The rows committed to the output, in commit order. */
	public List<RequestParams> getCommittedRows() {
		return committed;
	}

	public RequestParams getCurrentRow() {
		return root.current;
	}

	public RequestParams getPendingRow() {
		return root.pending;
	}

	public RequestParams getErrorRow() {
		return null;
	}

	public int getColumnIndex(String name) {
		int i = 0;
		for (String n : getCurrentRow().names()) {
			if (n.equalsIgnoreCase(name)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public String getColumnValue(String name) {
		if (getCurrentRow().count(name) > 0) {
			return getCurrentRow().get(name);
		}
		// Lookup order is the current output row, then this session's own header, then the root's
		// pending input.
		return header.count(name) > 0 ? header.get(name) : getPendingRow().get(name);
	}

	public String getValueAt(String name, int index) {
		return getCurrentRow().getAt(name, index);
	}

	public void setColumnValue(String name, String val) {
		getCurrentRow().set(name, val);
	}

	public RequestParams getHeaderRow() {
		return header;
	}

	public void commit() throws ServiceException {
		RequestParams row = root.current;
		switch (mode) {
		case ROOT:
			// Only a ROOT session keeps committed rows; in this mode it is the root, so resetting
			// current starts a fresh output row.
			committed.add(row);
			current = QueryCopier.createRowset();
			break;
		case LISTENER:
			listener.addResultRow(row);
			// A fresh row is started only if root.current is still the row just handed to the
			// listener.
			if (root.current == row) {
				root.current = QueryCopier.createRowset();
			}
			break;
		case PARENT:
			// PARENT commits climb until a ROOT, LISTENER or COLLECT session decides where the row
			// goes.
			parent.commit();
			break;
		default:
			// COLLECT appends to the list collect supplied, so the root's committed list is
			// untouched.
			collected.add(row);
			root.current = QueryCopier.createRowset();
		}
	}

	public void setProperty(String name, String value) {
		root.properties.put(name, value);
	}

	public void deleteRow(String name) {
		// Clears a column of the current output row by setting it to null; no table row is
		// touched.
		getCurrentRow().set(name, null);
	}

	public void insertRow(String tableName, RequestParams query, ResultListener listener, RequestParams headerParams,
			RequestParams params) throws ServiceException {
		throw unsupported("insertRow");
	}

	public RequestParams[] selectRows(String tableName, RequestParams params) throws ServiceException {
		throw unsupported("selectRows");
	}

	public RequestParams[] selectRowsRange(String tableName, RequestParams params, RequestParams metaParams)
			throws ServiceException {
		throw unsupported("selectRowsRange");
	}

	private static ServiceException unsupported(String name) {
		return ServiceErrors.create("Session", "{0} is not supported.", name);
	}

	public Object lookupObject(String key) {
		return root.objects.get(key);
	}

	public Object getObjectValue(String key) {
		return lookupObject(key);
	}

	public void putObjectValue(String key, Object value) {
		root.objects.put(key, value);
	}

	public void executeRequest(Operation op) throws ServiceException {
		executeRequestWith(op, getHeaderRow());
	}

	public void executeRequestWith(Operation op, RequestParams params) throws ServiceException {
		// The child reads params as its header but commits into this session's destination.
		op.executeOperation(new OperationSession(this, params, PARENT));
	}

	public void executeRequestWithOptions(Operation op, RequestParams params, ResultListener listener)
			throws ServiceException {
		OperationSession child = new OperationSession(this, params, LISTENER);
		child.listener = listener;
		op.executeOperation(child);
	}

	public RequestParams[] fetchRows(Operation op, RequestParams params) throws ServiceException {
		List<RequestParams> list = new ArrayList<RequestParams>();
		collect(op, params, list);
		return list.toArray(new RequestParams[0]);
	}

	/** Runs op in a child session whose commits add the output row to list. */
	void collect(Operation op, RequestParams params, List<RequestParams> list) throws ServiceException {
		OperationSession child = new OperationSession(this, params, COLLECT);
		child.collected = list;
		op.executeOperation(child);
	}

	public ResultCursor openCursor(Operation oper, RequestParams params) {
		return new BufferedCursor(this, oper, params);
	}
}
