/*
 * Updates one contact's subscription to one email group. ContactId and EmailGroupId come from the
 * WHERE clause and IsSubscribed from the SET fields, and all three are required. It sends a PUT to
 * the contact's email-group subscription path and reports one affected row.
 */
package PrivoRa;

/**
 * Sets the subscription of the contact and email group the WHERE clause names to the IsSubscribed
 * value of the UPDATE.
 */
public class EmailSubscriptionUpdateStep extends EloquaExportQuery implements Operation {
	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		String contactId = findColumnValue(query, "ContactId");
		String emailGroupId = findColumnValue(query, "EmailGroupId");
		String subscribed = null;
		// Scans every SET field. When IsSubscribed appears more than once, the last one wins, and
		// its value is turned into "true" or "false".
		for (int i = 0; i < elementParams.count("fieldname"); i++) {
			if (StringUtils.areEqual(elementParams.getAt("fieldname", i), "IsSubscribed")) {
				subscribed = "" + StringUtils.parseBoolean(elementParams.getAt("fieldvalue", i), false);
			}
		}
		String[][] given = { { "ContactId", contactId }, { "EmailGroupId", emailGroupId }, { "IsSubscribed", subscribed } };
		for (String[] column : given) {
			// Checked before the PUT, so no request is sent when any of the three values is empty.
			if (StringUtils.isEmpty(column[1])) {
				throw ServiceErrors.create("ContactEmailSubscription", "The Column '{0}' value is missing for table {1}.", column[0],
						"ContactEmailSubscription");
			}
		}
		RestRequestStep.send(elementParams, "PUT", elementParams.get("baseUrl") + "data/contact/" + contactId + "/email/group/" + emailGroupId
				+ "/subscription", "{\"emailGroup\":{\"id\":" + StringUtils.quoteJson(emailGroupId) + "},\"isSubscribed\":\"" + subscribed + "\"}");
		s.setColumnValue("@affectedrows", "1");
		s.commit();
	}
}
