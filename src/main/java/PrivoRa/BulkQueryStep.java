/*
 * Every request goes through RestRequestStep.send with the request parameters, and JSON answers
 * are read through top and items. Each procedure (isProcedure) makes one call and commits one row
 * per item, or one summary row. A search creates an export unless exportToken names one, runs sync
 * until it ends, pages through the data in readData, and deletes only an export it created itself.
 * The import step shares sync, top, items and fieldMap.
 */
package PrivoRa;

import java.util.Vector;

/**
 * The bulk search and the export procedures. A search defines an export of the selected fields
 * with the filter (or uses exportToken), syncs it, reads the synced data page by page and deletes
 * the export again; COUNT is answered from the total.
 */
public class BulkQueryStep extends EloquaExportQuery implements Operation {
	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		String bulkUrl = elementParams.get("bulkUrl");
		String operation = elementParams.get("operation");
		if (StringUtils.parseBoolean(elementParams.get("isProcedure"), false)) {
			// Any operation other than the three named here creates an export definition.
			if (operation.equals("GetSyncLogs")) {
				for (JsonNode item : items(RestRequestStep.send(elementParams, "GET", bulkUrl + "/syncs/" + elementParams.get("SyncId") + "/logs", null))) {
					JsonResultReader.emitObject(s, item);
					s.commit();
				}
			} else if (operation.equals("GetExportDefinition")) {
				JsonResultReader.emitObject(s, top(RestRequestStep.send(elementParams, "GET", bulkUrl + elementParams.get("Uri"), null)));
				s.commit();
			} else if (operation.equals("DeleteExport")) {
				RestRequestStep.send(elementParams, "DELETE", bulkUrl + elementParams.get("Uri"), null);
				s.setColumnValue("Success", "true");
				s.commit();
			} else {
				String elementName = elementParams.get("elementName");
				String name = StringUtils.isEmpty(elementParams.get("Name")) ? "Export " + elementName : elementParams.get("Name");
				String uri = createExport(bulkUrl + bulkEndpointFor(elementName), name, exportFilter(elementName));
				s.setColumnValue("Uri", uri);
				s.setColumnValue("Name", name);
				// The id is the uri's last path segment, so /contacts/exports/42 gives 42.
				s.setColumnValue("ExportDefinitionId", uri.substring(uri.lastIndexOf('/') + 1));
				s.commit();
			}
			return;
		}
		String elementName = elementParams.get("elementName");
		String token = elementParams.get("exportToken");
		String uri = StringUtils.isEmpty(token) ? createExport(bulkUrl + bulkEndpointFor(elementName), "Export " + elementName, exportFilter(elementName)) : token;
		String[] sync = sync(elementParams, bulkUrl, uri);
		// A warning still lets the data be read; any other outcome throws with the first log
		// message.
		if (!sync[1].equals("success") && !sync[1].equals("warning")) {
			throw ServiceErrors.create("BulkExport", "Bulk export failed: {0}", sync[2]);
		}
		readData(s, bulkUrl + sync[0] + "/data");
		if (StringUtils.isEmpty(token)) {
			RestRequestStep.send(elementParams, "DELETE", bulkUrl + uri, null);
		}
	}

	/** Commits the synced rows from offset on, up to limit; COUNT commits the total alone. */
	private void readData(ExportSession s, String dataUrl) throws ServiceException {
		// pageSize defaults to 1000, and a limit of 0 means no limit.
		int pageSize = StringUtils.toInt(elementParams.get("pageSize"), 1000);
		int limit = StringUtils.toInt(elementParams.get("limit"), 0);
		boolean count = elementParams.count("serversidefunctionname") > 0;
		for (int offset = StringUtils.toInt(elementParams.get("offset"), 0), done = 0;;) {
			// With limit 2500 and pages of 1000, it asks for 1000, 1000 and then 500.
			int take = limit > 0 ? Math.min(pageSize, limit - done) : pageSize;
			JsonNode page = top(RestRequestStep.send(elementParams, "GET", dataUrl + "?offset=" + offset + "&limit=" + take, null));
			boolean more = StringUtils.parseBoolean(JsonResultReader.value(page, "hasMore"), false);
			// A count takes totalResults from the first page and reads no rows.
			if (count) {
				String key = elementParams.get("serversidecolumnname");
				s.setColumnValue(StringUtils.isEmpty(key) ? "COUNT" : key, JsonResultReader.value(page, "totalResults"));
				s.commit();
				return;
			}
			Vector<JsonNode> items = items(page);
			for (int r = 0; r < items.size(); r++) {
				for (int i = 0; i < elementParams.count("fieldname"); i++) {
					s.setColumnValue(elementParams.getAt("columnname", i), JsonResultReader.value(items.get(r), elementParams.getAt("fieldname", i)));
				}
				// The last row of a page that has more carries the next offset and the data path
				// relative to bulkUrl, so a caller can go on from there.
				if (more && r == items.size() - 1) {
					s.setColumnValue("EloquaOffset", "" + (offset + items.size()));
					s.setColumnValue("rows@next", dataUrl.substring(elementParams.get("bulkUrl").length()));
				}
				s.commit();
			}
			offset += items.size();
			done += items.size();
			// An empty page ends the loop even while hasMore stays true, so the loop cannot repeat
			// forever.
			if (!more || items.isEmpty() || (limit > 0 && done >= limit)) {
				return;
			}
		}
	}

	/** The filter of an export of table elementName: the criteria, with an activity table's type filter added. */
	private String exportFilter(String elementName) throws ServiceException {
		String filter = elementParams.get("criteria");
		if (elementName.toLowerCase().startsWith("activity_") || StringUtils.areEqual(elementName, "ExternalActivity")) {
			// The parentheses keep precedence: criteria A OR B becomes (A OR B) AND the type
			// filter.
			filter = StringUtils.isEmpty(filter) ? activityTypeFilter(elementName) : "(" + filter + ") AND (" + activityTypeFilter(elementName) + ")";
		}
		return filter;
	}

	/** Defines an export of the selected fields and returns its uri. */
	private String createExport(String endpoint, String name, String filter) throws ServiceException {
		String body = "{\"name\":" + StringUtils.quoteJson(name) + ",\"fields\":" + fieldMap(elementParams)
				+ (StringUtils.isEmpty(filter) ? "" : ",\"filter\":" + StringUtils.quoteJson(filter)) + "}";
		return JsonResultReader.value(top(RestRequestStep.send(elementParams, "POST", endpoint + "exports", body)), "uri");
	}

	/** The {fieldname: fieldstatement} object of the params. */
	static String fieldMap(RequestParams p) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < p.count("fieldname"); i++) {
			if (p.getAt("fieldname", i) != null) {
				// A comma goes before every entry but the first, and entries with a null name are
				// skipped. Names and statements pair by index.
				sb.append(sb.length() > 1 ? "," : "").append(StringUtils.quoteJson(p.getAt("fieldname", i))).append(":")
						.append(StringUtils.quoteJson(p.getAt("fieldstatement", i)));
			}
		}
		return sb.append("}").toString();
	}

	/**
	 * Syncs the export or import at uri and waits, a second at a time for at most BulkQueryTimeout
	 * minutes, until it ends. Gives the sync's uri, its status and, unless it succeeded, the first
	 * log entry's message and status code.
	 */
	static String[] sync(RequestParams p, String bulkUrl, String uri) throws ServiceException {
		String syncUri = JsonResultReader.value(top(RestRequestStep.send(p, "POST", bulkUrl + "/syncs",
				"{\"syncedInstanceUri\":" + StringUtils.quoteJson(uri) + "}")), "uri");
		// The wait ends BulkQueryTimeout minutes after the sync starts, 25 by default.
		long end = System.currentTimeMillis() + StringUtils.toInt(p.get("BulkQueryTimeout"), 25) * 60000L;
		while (true) {
			String status = JsonResultReader.value(top(RestRequestStep.send(p, "GET", bulkUrl + syncUri, null)), "status");
			if (status.equals("success")) {
				return new String[] { syncUri, status, null, null };
			}
			// Any status other than success, warning or error means the sync is still running, so
			// it is polled again.
			if (status.equals("warning") || status.equals("error")) {
				Vector<JsonNode> logs = items(RestRequestStep.send(p, "GET", bulkUrl + syncUri + "/logs", null));
				// With no log entries, the message and status code are read from an empty node.
				JsonNode log = logs.isEmpty() ? new JsonNode("items") : logs.get(0);
				return new String[] { syncUri, status, JsonResultReader.value(log, "message"), JsonResultReader.value(log, "statusCode") };
			}
			// The deadline is checked after each poll, so at least one status is always read.
			if (System.currentTimeMillis() > end) {
				throw ServiceErrors.create("BulkExport", "Bulk export failed: {0}", "the sync did not end in time");
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw ServiceErrors.create("BulkExport", "Bulk export failed: {0}", "interrupted");
			}
		}
	}

	static JsonNode top(String body) throws ServiceException {
		Vector<JsonNode> nodes = RestRequestStep.parse("/json", body);
		// A body that parses to nothing gives an empty node in place of the first one.
		return nodes.isEmpty() ? new JsonNode("json") : nodes.get(0);
	}

	static Vector<JsonNode> items(String body) throws ServiceException {
		return items(top(body));
	}

	private static Vector<JsonNode> items(JsonNode top) {
		Vector<JsonNode> found = new Vector<JsonNode>();
		for (JsonNode c : top.children) {
			// Only non-empty children named items are returned. The overloads take either a body
			// or a node that is already parsed.
			if (c.name.equals("items") && !c.children.isEmpty()) {
				found.add(c);
			}
		}
		return found;
	}
}
