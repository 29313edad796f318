/*
 * The engine's two needs from a connection: column lists by table, and a logger.
 */
package PrivoRa;

/**
 * What the engine asks of the connection it runs over: a table's columns and the diagnostics.
 */
public interface Schema {
	Column[] listColumns(String table) throws ServiceException;

	Logger getDiagnostics();
}
