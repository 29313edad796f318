package PrivoRa;

/**
 * An operation or step run on a session.
 */
public interface Operation {
	String getDescription();

	void executeOperation(ExportSession session) throws ServiceException;
}
