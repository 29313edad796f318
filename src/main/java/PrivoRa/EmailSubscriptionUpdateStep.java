package PrivoRa;

/**
 * Sets the subscription of the contact and email group the WHERE clause names to the IsSubscribed
 * value of the UPDATE.
 */
public class EmailSubscriptionUpdateStep extends EloquaExportQuery implements Operation {
	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		String cid = findColumnValue(query, "ContactId");
		String gid = findColumnValue(query, "EmailGroupId");
		String subscribed = null;
		for (int i = 0; i < elementParams.count("fieldname"); i++) {
			if (StringUtils.areEqual(elementParams.getAt("fieldname", i), "IsSubscribed")) {
				subscribed = "" + StringUtils.parseBoolean(elementParams.getAt("fieldvalue", i), false);
			}
		}
		String[][] given = { { "ContactId", cid }, { "EmailGroupId", gid }, { "IsSubscribed", subscribed } };
		for (String[] column : given) {
			if (StringUtils.isEmpty(column[1])) {
				throw ServiceErrors.create("ContactEmailSubscription", "The Column '{0}' value is missing for table {1}.", column[0],
						"ContactEmailSubscription");
			}
		}
		RestRequestStep.send(elementParams, "PUT", elementParams.get("baseUrl") + "data/contact/" + cid + "/email/group/" + gid
				+ "/subscription", "{\"emailGroup\":{\"id\":" + StringUtils.quoteJson(gid) + "},\"isSubscribed\":\"" + subscribed + "\"}");
		s.setColumnValue("@affectedrows", "1");
		s.commit();
	}
}
