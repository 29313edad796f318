/*
 * Requires an Id in the WHERE clause, sends a REST DELETE to the element's endpoint, and reports
 * one affected row.
 */
package PrivoRa;

/**
 * The REST DELETE of the row whose Id the WHERE clause names.
 */
public class DeleteRowStep extends EloquaExportQuery implements Operation {
	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		if (StringUtils.isEmpty(findColumnValue(query, "id"))) {
			throw ServiceErrors.create("DeleteRow", "To delete, you must specify the Id.");
		}
		String elementName = elementParams.get("elementName");
		RestRequestStep.send(elementParams, "DELETE", buildEndpointUrl(RestRequestStep.restName(elementName, "delete", customObjectPrefix), "delete"), null);
		// The count is always "1"; the reply is not read.
		s.setColumnValue("@affectedrows", "1");
		s.commit();
	}
}
