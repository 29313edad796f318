/*
 * Creates one record. It builds the POST URL for the element, sends a JSON body and writes the
 * returned id as the row's result, with one affected row.
 */
package PrivoRa;

/**
 * The REST INSERT: posts the row's fields (or properties) to the table and commits the new id.
 */
public class InsertRowStep extends EloquaExportQuery implements Operation {
	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		String elementName = elementParams.get("elementName");
		String url = buildEndpointUrl(RestRequestStep.restName(elementName, "post", customObjectPrefix), "post");
		// Any propertyname parameter switches the body to the property form; otherwise the fields
		// are built for the element's REST type.
		String body = elementParams.count("propertyname") > 0 ? buildJsonProperties()
				: buildJsonBody(RestRequestStep.restType(elementName, customObjectPrefix), null);
		String response = RestRequestStep.send(elementParams, "POST", url, body);
		for (JsonNode o : RestRequestStep.parse("/json", response)) {
			// A top-level array reply gives one node per element, so id is set once per element in
			// turn.
			s.setColumnValue("id", JsonResultReader.value(o, "id"));
		}
		s.setColumnValue("@affectedrows", "1");
		s.commit();
	}
}
