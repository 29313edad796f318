/*
 * Lists scoring models from the bulk endpoint and commits one row per model, optionally narrowed
 * to one name.
 */
package PrivoRa;

/**
 * Reads the lead scoring models (the one named "Name" when it is set): one row each with Id,
 * Name, Status and the bulk statement of each score field.
 */
public class LeadScoringQuery extends EloquaExportQuery implements Operation {
	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		String name = elementParams.get("Name");
		String url = elementParams.get("bulkUrl") + bulkEndpointFor("Contact") + "scoring/models";
		if (!StringUtils.isEmpty(name)) {
			// The name is sent as a q filter and also compared below, so only exact matches become
			// rows.
			url = appendQueryParam(url, "q", "name='" + name + "'");
		}
		for (JsonNode model : BulkQueryStep.items(RestRequestStep.send(elementParams, "GET", url, null))) {
			if (!StringUtils.isEmpty(name) && !StringUtils.areEqual(name, JsonResultReader.value(model, "name"))) {
				continue;
			}
			s.setColumnValue("Id", JsonResultReader.value(model, "id"));
			s.setColumnValue("Name", JsonResultReader.value(model, "name"));
			s.setColumnValue("Status", JsonResultReader.value(model, "status"));
			for (JsonNode field : model.children) {
				// Each element of the fields array is a child named fields, which becomes a column
				// named by its name and holding its statement.
				if (field.name.equals("fields")) {
					s.setColumnValue(JsonResultReader.value(field, "name"), JsonResultReader.value(field, "statement"));
				}
			}
			s.commit();
		}
	}
}
