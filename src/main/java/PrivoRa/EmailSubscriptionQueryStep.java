/*
 * Reads a contact's email group subscriptions with GET requests, one page at a time. Each
 * non-empty "elements" entry becomes one committed row. The row gets ContactId and EmailGroup
 * columns copied from the fields emitObject set. Paging ends once the pages read cover the reply's
 * total.
 */
package PrivoRa;

/**
 * Reads the email group subscriptions of the contact the WHERE clause names, page by page.
 */
public class EmailSubscriptionQueryStep extends EloquaExportQuery implements Operation {
	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		String contactId = elementParams.get("contactId");
		if (StringUtils.isEmpty(contactId)) {
			throw ServiceErrors.create("Core", "The ContactId must be specified when getting ContactEmailSubscription.");
		}
		// Defaults to 1000 and never goes above 1000.
		int pageSize = Math.min(StringUtils.toInt(elementParams.get("pageSize"), 1000), 1000);
		String url = elementParams.get("baseUrl") + "data/contact/" + contactId + "/email/groups/subscription?count=" + pageSize;
		for (int page = 1;; page++) {
			JsonNode top = RestRequestStep.parse("/json", RestRequestStep.send(elementParams, "GET", withPageParam(url, page), null)).get(0);
			for (JsonNode sub : top.children) {
				if (sub.name.equals("elements") && !sub.children.isEmpty()) {
					JsonResultReader.emitObject(s, sub);
					s.setColumnValue("ContactId", contactId);
					// Copies the values emitObject stored under emailGroup_id and emailGroup_name
					// into fixed column names.
					s.setColumnValue("EmailGroupId", s.getColumnValue("emailGroup_id"));
					s.setColumnValue("EmailGroupName", s.getColumnValue("emailGroup_name"));
					s.commit();
				}
			}
			// With a total of 2500 and a page size of 1000, pages 1 to 3 are read and 3000 ≥ 2500
			// stops the loop. A missing total reads as 0, so only one page is read.
			if (page * pageSize >= StringUtils.toInt(JsonResultReader.value(top, "total"), 0)) {
				return;
			}
		}
	}
}
