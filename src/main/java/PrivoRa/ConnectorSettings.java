/*
 * Answers setting lookups with constants: the pseudo-column list and the source datetime pattern.
 * Any other key gets an empty array or null.
 */
package PrivoRa;

/**
 * The connector's fixed settings: the pseudo-columns that become request parameters rather than
 * filters, and the bulk datetime format.
 */
public class ConnectorSettings {
	/**
	 * One shared instance serves all callers.
	 */
	public static final ConnectorSettings current = new ConnectorSettings();

	private static final String[] PSEUDO_COLUMNS = { "LeadScoringName", "ExternalIDColumn", "ServiceInstanceId",
			"CampaignElementId", "SegmentID", "ObjectName", "ObjectId", "CampaignElement.CampaignId", "FormId",
			"exportToken" };

	public String[] getList(SettingKey key) {
		// Returns a clone, so a caller that changes the array leaves the constant intact.
		return key == SettingKey.PseudoColumns ? PSEUDO_COLUMNS.clone() : new String[0];
	}

	public String getString(SettingKey key) {
		return key == SettingKey.SourceDatetimeStringFormat ? "yyyy-MM-dd HH:mm:ss" : null;
	}
}
