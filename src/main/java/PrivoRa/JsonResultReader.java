/*
 * Runs a paged GET loop. Each page's body is parsed at every repeat path, and each node found is
 * flattened into columns by emitObject and committed as one row. The top-level hasMore, pageSize
 * and total members decide the next URL.
 */
package PrivoRa;

import java.util.Vector;

/**
 * Reads the JSON list at url: each node at the paths "repeatelementxpath" names becomes one
 * committed row. REST lists are followed page by page, bulk lists while hasMore is true.
 */
public class JsonResultReader extends EloquaExportQuery implements Operation {
	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		String url = elementParams.get("url");
		for (int page = 1, offset = 0;;) {
			String body = RestRequestStep.send(elementParams, "GET", url, null);
			Vector<JsonNode> rows = new Vector<JsonNode>();
			for (int i = 0; i < elementParams.count("repeatelementxpath"); i++) {
				rows.addAll(RestRequestStep.parse(elementParams.getAt("repeatelementxpath", i), body));
			}
			for (JsonNode row : rows) {
				emitObject(s, row);
				s.commit();
			}
			// The first root of the body holds the paging members.
			JsonNode top = RestRequestStep.parse("/json", body).get(0);
			if (StringUtils.parseBoolean(value(top, "hasMore"), false)) {
				// The offset grows by the rows just read and is put on the original url each time,
				// e.g. offset 1000, then 2000.
				offset += rows.size();
				url = appendQueryParam(elementParams.get("url"), "offset", "" + offset);
			} else if (page * StringUtils.toInt(value(top, "pageSize"), Integer.MAX_VALUE) < StringUtils
					.toInt(value(top, "total"), 0)) {
				// With pageSize 100 and total 250, pages 1, 2 and 3 are read, and the loop ends
				// when 300 is not below 250; a missing pageSize stops after the first page.
				url = withPageParam(url.contains("?") ? url : url + "?", ++page);
			} else {
				return;
			}
		}
	}

	/**
	 * Writes the values of a JSON object to the session: scalars by name, a nested object's scalars
	 * as parent_child, and the "fieldValues" entries by their id. Other arrays are left out.
	 */
	static void emitObject(ExportSession s, JsonNode o) throws ServiceException {
		for (JsonNode c : o.children) {
			if (c.children.isEmpty()) {
				s.setColumnValue(c.name, c.value);
			} else if (c.name.equals("fieldValues")) {
				s.setColumnValue(value(c, "id"), value(c, "value"));
			} else {
				// Any other object member, or element of an array of objects, is flattened one
				// level as parent_child, and deeper levels are skipped. Scalar array elements take
				// the leaf branch, each under the array's name.
				for (JsonNode g : c.children) {
					if (g.children.isEmpty()) {
						s.setColumnValue(c.name + "_" + g.name, g.value);
					}
				}
			}
		}
	}

	/** The value of o's scalar member name, matched without regard to case, or null. */
	static String value(JsonNode o, String name) {
		for (JsonNode c : o.children) {
			if (c.name.equalsIgnoreCase(name) && c.children.isEmpty()) {
				return c.value;
			}
		}
		return null;
	}
}
