/*
 * Pages through a REST list endpoint. Each loop sends a GET, reads page, pageSize and total from
 * the top object, picks out the records and writes each one into the session before committing it.
 * The offset becomes a count of records to skip, fixed from the first page only, and done counts
 * committed rows against the limit. The URL moves on by page number until total is reached or the
 * limit is met.
 */
package PrivoRa;

import java.util.Vector;

/**
 * The REST search: reads the table's records page by page from its list URL (an id the service
 * doesn't have is no record), skips the offset, stops at the limit and commits one row per record
 * with the table's columns. The last row of a full page that has a next page carries EloquaOffset
 * and rows@next.
 */
public class RestQueryStep extends EloquaExportQuery implements Operation {
	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		String elementName = elementParams.get("elementName");
		// The table's columns decide which values writeRecord copies from each record.
		Column[] cols = loadColumnsFor(resolveTableName(elementName));
		int offset = StringUtils.toInt(elementParams.get("offset"), 0);
		int limit = StringUtils.toInt(elementParams.get("limit"), 0);
		String url = buildEndpointUrl(RestRequestStep.restName(elementName, "get", customObjectPrefix), "get");
		// skip stays -1 until the first response shows which page the service started on; done
		// counts committed rows.
		int skip = -1, done = 0;
		while (true) {
			Vector<JsonNode> docs;
			try {
				docs = RestRequestStep.parse("/json", RestRequestStep.send(elementParams, "GET", url, null));
			} catch (ServiceException x) {
				// A 404 while an id is set means that record doesn't exist, so the step ends with
				// no rows instead of failing.
				if (x.getMessage().startsWith("404 ") && !StringUtils.isEmpty(elementParams.get("id"))) {
					return;
				}
				throw x;
			}
			// Anything other than one top document is paged through an empty node, so page
			// defaults to 1 and pageSize to 0.
			JsonNode top = docs.size() == 1 ? docs.get(0) : new JsonNode("json");
			int page = StringUtils.toInt(JsonResultReader.value(top, "page"), 1);
			int pageSize = StringUtils.toInt(JsonResultReader.value(top, "pageSize"), 0);
			// Page 2 with pageSize 100 and total 250 gives 200 < 250, so another page follows; a
			// pageSize of 0 never pages.
			boolean more = pageSize > 0 && page * pageSize < StringUtils.toInt(JsonResultReader.value(top, "total"), 0);
			if (skip < 0) {
				// Set only once: offset 250 with page 1 of size 100 gives skip 250, used up across
				// the following pages; if the URL starts on page 3, skip is 250 - 200 = 50.
				skip = Math.max(0, offset - (page - 1) * pageSize);
			}
			Vector<JsonNode> records = docs;
			if (docs.size() == 1) {
				// FormProcessingStep lists its records under processingSteps, and every other
				// table under elements.
				records = records(top, StringUtils.areEqual(elementName, "FormProcessingStep") ? "processingSteps" : "elements");
			}
			for (int i = 0; i < records.size() && (limit <= 0 || done < limit); i++) {
				if (skip > 0) {
					skip--;
					continue;
				}
				writeRecord(s, cols, records.get(i));
				done++;
				// Only the last record of a page that has more gets the continuation values;
				// offset 10 after 100 rows gives EloquaOffset 110.
				if (more && i == records.size() - 1) {
					s.setColumnValue("EloquaOffset", "" + (offset + done));
					s.setColumnValue("rows@next", withPageParam(url, page + 1));
				}
				s.commit();
			}
			// Stops when the service has no further page or the limit is reached.
			if (!more || (limit > 0 && done >= limit)) {
				return;
			}
			url = withPageParam(url, page + 1);
		}
	}

	/** The records of a response: a list's elements (or the array named), a top-level array's items or the object. */
	private static Vector<JsonNode> records(JsonNode top, String array) {
		Vector<JsonNode> found = new Vector<JsonNode>();
		for (JsonNode c : top.children) {
			if (c.name.equals(array) && !c.children.isEmpty()) {
				found.add(c);
			}
		}
		// A response with no children or no total is one object and becomes the only record; a
		// paged list without a matching non-empty array yields none.
		if (found.isEmpty() && (top.children.isEmpty() || JsonResultReader.value(top, "total") == null)) {
			found.add(top);
		}
		return found;
	}

	/** Sets each column from the property named by its internal name, its field value, or its select name. */
	private static void writeRecord(ExportSession s, Column[] cols, JsonNode record) throws ServiceException {
		for (Column c : cols) {
			String internal = c.getProperty("internalcolumnname");
			// The lookup order is the internal name (or the column name when there is none), then
			// a fieldValues entry whose id equals the internal name, then the select name, then
			// the column name.
			String v = JsonResultReader.value(record, internal == null ? c.getName() : internal);
			for (int i = 0; v == null && i < record.children.size(); i++) {
				JsonNode fv = record.children.get(i);
				if (fv.name.equals("fieldValues") && StringUtils.areEqual(internal, JsonResultReader.value(fv, "id"))) {
					v = JsonResultReader.value(fv, "value");
				}
			}
			if (v == null && c.getProperty("selectcolumnname") != null) {
				v = JsonResultReader.value(record, c.getProperty("selectcolumnname"));
			}
			if (v == null) {
				v = JsonResultReader.value(record, c.getName());
			}
			// A column found nowhere is left unset rather than set.
			if (v != null) {
				s.setColumnValue(c.getName(), v);
			}
		}
	}
}
