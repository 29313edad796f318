/*
 * Sends one GET to the OptionListElement endpoint and parses the same body twice: once at the root
 * for the list's id and name, and once at /json/elements for its elements.
 */
package PrivoRa;

import java.util.Vector;

/**
 * Reads the option list whose Id the WHERE clause names and commits one row per element: the
 * list's Id and Name with the element's Type, DisplayName and Value.
 */
public class SearchOperation extends EloquaExportQuery implements Operation {
	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		String body = RestRequestStep.send(elementParams, "GET", buildEndpointUrl("OptionListElement", "get"), null);
		Vector<JsonNode> list = RestRequestStep.parse("/json", body);
		for (JsonNode e : RestRequestStep.parse("/json/elements", body)) {
			// Id and Name are set again before each commit, so every element row carries them.
			s.setColumnValue("Id", JsonResultReader.value(list.get(0), "id"));
			s.setColumnValue("Name", JsonResultReader.value(list.get(0), "name"));
			for (String n : new String[] { "Type", "DisplayName", "Value" }) {
				s.setColumnValue(n, JsonResultReader.value(e, n));
			}
			s.commit();
		}
	}
}
