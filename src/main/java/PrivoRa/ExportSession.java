/*
 * Declares the session that operations run against: current, pending, error and header rows,
 * column values, table reads and writes, request execution, cursors and a keyed object store.
 */
package PrivoRa;

public interface ExportSession {

	public RequestParams getCurrentRow();
	public RequestParams getPendingRow();
	public RequestParams getErrorRow();
	public int getColumnIndex(String name) throws ServiceException;
	public String getColumnValue(String name) throws ServiceException;
	public String getValueAt(String table, int index) throws ServiceException;
	public void setColumnValue(String name, String val) throws ServiceException;
	public RequestParams getHeaderRow();
	/**
	 * Called from OptionListOperation.addResultRow after each result row.
	 */
	public void commit() throws ServiceException;
	public void setProperty(String name, String value) throws ServiceException;
	public void deleteRow(String name) throws ServiceException;
	
	public void insertRow(String tableName, RequestParams query, ResultListener listener,
			RequestParams headerParams, RequestParams params) throws ServiceException;

	public RequestParams[] selectRows(String tableName, RequestParams params) throws ServiceException;
	public RequestParams[] selectRowsRange(String tableName, RequestParams params, RequestParams metaParams)
			throws ServiceException;

	public Object lookupObject(String key);
	public void executeRequest(Operation op) throws ServiceException;
	public void executeRequestWith(Operation op, RequestParams params)
			throws ServiceException;
	/**
	 * The listener passed here receives result rows; OptionListOperation passes itself and commits
	 * the session from addResultRow.
	 */
	public void executeRequestWithOptions(Operation op, RequestParams params, ResultListener listener)
			throws ServiceException;
	public RequestParams[] fetchRows(Operation op, RequestParams params) throws ServiceException;
	public Object getObjectValue(String key) throws ServiceException;
	public void putObjectValue(String key, Object value) throws ServiceException;
	/**
	 * The search path uses the returned cursor: it sets a timeout, starts workers, drains the
	 * cursor and closes it.
	 */
	public ResultCursor openCursor(Operation oper, RequestParams params) throws ServiceException;
}
