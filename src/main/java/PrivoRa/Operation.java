/*
 * Contract for a unit of work that reads values from an ExportSession and commits rows to it.
 */
package PrivoRa;

/**
 * An operation or step run on a session.
 */
public interface Operation {
	/** What the operation sends; the steps describe nothing by default. */
	default String getDescription() {
		return "";
	}

	void executeOperation(ExportSession session) throws ServiceException;
}
