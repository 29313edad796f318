/*
 * Declares one callback per committed row, which may throw ServiceException.
 */
package PrivoRa;

/**
 * Receives each result row a step commits.
 */
public interface ResultListener {
	void addResultRow(RequestParams row) throws ServiceException;
}
