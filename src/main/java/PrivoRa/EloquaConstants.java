/*
 * Holds fixed table, path and column names. The private constructor keeps the class from being
 * created.
 */
package PrivoRa;

/**
 * Fixed names of the Eloqua tables and columns.
 */
public final class EloquaConstants {
	public static final String CREATED_AT_COLUMN = "CreatedAt";
	public static final String UPDATED_AT_COLUMN = "UpdatedAt";
	/** The campaign-response instance table (bulk only). */
	public static final String ENTITY_NAME = "CampaignResponses";
	public static final String ENTITY_PATH = "/campaignResponses/";
	public static final String instanceIdColumn = "ServiceInstanceId";
	public static final String instanceKeyColumn = "CampaignResponseId";
	/**
	 * Flag name stored as a string constant.
	 */
	public static final String keyFlag = "hasUniquenessConstraint";

	private EloquaConstants() {
	}
}
