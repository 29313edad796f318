/*
 * Cursor over fetched rows: callers set a timeout, start workers, call next until it returns null,
 * write each row out, then close.
 */
package PrivoRa;

public interface ResultCursor {
	public int getRowCount();
	public boolean hasMore();
	public String readText(int c, int bufferLen) throws ServiceException;
	public void setTimeout(int seconds);
	public void startWorkers(int n) throws ServiceException;
	public RequestParams next() throws ServiceException;
	public void writeTo(ExportSession s) throws ServiceException;
	public void close();
}
