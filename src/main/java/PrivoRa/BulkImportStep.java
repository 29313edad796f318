/*
 * Runs one import per call. It POSTs an import definition built from the request parameters, posts
 * UploadData to it, and waits for its sync through BulkQueryStep.sync. It reports the outcome as
 * one row, then deletes the definition. The ClearImportDefinitions operation instead deletes every
 * import listed for the table.
 */
package PrivoRa;

/**
 * The bulk import: defines an import of the fields (with its identifier, data card mapping,
 * service instance or email group action), uploads UploadData, syncs it and commits one row with
 * its success; ClearImportDefinitions deletes the table's import definitions.
 */
public class BulkImportStep extends EloquaExportQuery implements Operation {
	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		String bulkUrl = elementParams.get("bulkUrl");
		String elementName = elementParams.get("elementName");
		// With no element name, the Contact endpoint is used.
		String endpoint = bulkUrl + bulkEndpointFor(StringUtils.isEmpty(elementName) ? "Contact" : elementName);
		if (StringUtils.areEqual(elementParams.get("operation"), "ClearImportDefinitions")) {
			for (JsonNode item : BulkQueryStep.items(RestRequestStep.send(elementParams, "GET", endpoint + "imports", null))) {
				// Each listed import is deleted by its own uri, relative to bulkUrl.
				RestRequestStep.send(elementParams, "DELETE", bulkUrl + JsonResultReader.value(item, "uri"), null);
			}
			s.setColumnValue("success", "true");
			s.commit();
			return;
		}
		StringBuilder body = new StringBuilder("{\"name\":" + StringUtils.quoteJson("Import " + elementName) + ",\"fields\":"
				+ BulkQueryStep.fieldMap(elementParams) + ",\"identifierFieldName\":"
				+ StringUtils.quoteJson(elementParams.get("identifierFieldName")) + ",\"isSyncTriggeredOnImport\":false,\"updateRule\":\"always\"");
		if (!StringUtils.isEmpty(elementParams.get("mapDataCardsEntityField"))) {
			body.append(",\"mapDataCards\":true,\"mapDataCardsEntityField\":" + StringUtils.quoteJson(elementParams.get("mapDataCardsEntityField"))
					+ ",\"mapDataCardsSourceField\":" + StringUtils.quoteJson(elementParams.get("mapDataCardsSourceField"))
					+ ",\"mapDataCardsEntityType\":" + StringUtils.quoteJson(elementParams.get("mapDataCardsEntityType"))
					+ ",\"mapDataCardsCaseSensitiveMatch\":false");
		}
		if (StringUtils.areEqual(elementName, EloquaConstants.ENTITY_NAME)) {
			body.append(",\"serviceInstanceId\":" + StringUtils.quoteJson(elementParams.get(EloquaConstants.instanceIdColumn)));
		}
		if (!StringUtils.isEmpty(elementParams.get("actionStatus"))) {
			body.append(",\"syncActions\":[{\"destination\":\"{{EmailGroup[" + elementParams.get("EmailGroupID")
					+ "]}}\",\"action\":\"setStatus\",\"status\":" + StringUtils.quoteJson(elementParams.get("actionStatus")) + "}]");
		}
		// The new definition's uri is the base for the data upload, the sync and the final delete.
		String uri = JsonResultReader.value(BulkQueryStep.top(RestRequestStep.send(elementParams, "POST", endpoint + "imports", body + "}")), "uri");
		RestRequestStep.send(elementParams, "POST", bulkUrl + uri + "/data", elementParams.get("UploadData"));
		String[] sync = BulkQueryStep.sync(elementParams, bulkUrl, uri);
		// sync returns the uri, status, message and status code. Only a status of success counts
		// as true, so a warning is reported as false along with its message.
		s.setColumnValue("success", "" + sync[1].equals("success"));
		s.setColumnValue("errors_statuscode", sync[3]);
		s.setColumnValue("errors_message", sync[2]);
		s.commit();
		// The row is committed before the definition is deleted, so a failing delete still throws
		// after the result was written.
		RestRequestStep.send(elementParams, "DELETE", bulkUrl + uri, null);
	}
}
