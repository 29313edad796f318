/*
 * Maps a table name, in any letter case, to its REST path through a fixed table filled once at
 * class load. forTable gives an empty path for activity_ and event_ tables and rejects every other
 * unknown name. forObject builds a dependencies path from an object name and id.
 */
package PrivoRa;

import java.util.Map;
import java.util.TreeMap;

/**
 * The REST path of each table, relative to the base URL and without leading or trailing "/".
 */
public final class EndpointPaths {
	private static final Map<String, String> PATHS = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	static {
		// Read as name, path pairs, so the array must keep an even length; ExternalActivity maps
		// to the empty path, and Event and EventField share one path.
		String[] pairs = { "Contact", "data/contact", "Account", "data/account", "Campaign", "assets/campaign",
				"ContactList", "assets/contact/list", "ContactSegmentData", "data/contacts/segment", "Email",
				"assets/email", "LandingPage", "assets/landingPage", "Form", "assets/form", "FormData", "data/form",
				"CustomObject", "data/customObject", "CustomObjectField", "assets/customObject", "CustomObjectTable",
				"assets/customObjects", "FormTable", "assets/forms", "EventTable", "assets/eventRegistrations",
				"EventField", "assets/eventRegistration", "Event", "assets/eventRegistration", "EventData",
				"data/eventRegistration", "EmailDeployment", "assets/email/deployment", "EmailGroup",
				"assets/email/group", "OptionListElement", "assets/optionList", "ExternalAsset", "assets/external",
				"ContactField", "assets/contact/field", "AccountField", "assets/account/field", "CampaignField",
				"assets/campaign/field", "Visitor", "data/visitor", "ExternalActivity", "" };
		for (int i = 0; i < pairs.length; i += 2) {
			PATHS.put(pairs[i], pairs[i + 1]);
		}
	}

	private EndpointPaths() {
	}

	public static String forTable(String table) throws ServiceException {
		String path = PATHS.get(table);
		// The prefix test ignores case, so Activity_Email and EVENT_X both get the empty path.
		if (path == null && (table.toLowerCase().startsWith("activity_") || table.toLowerCase().startsWith("event_"))) {
			path = "";
		}
		if (path == null) {
			throw ServiceErrors.create("Core", "The table {0} is not supported.", table);
		}
		return path;
	}

	public static String forObject(String objectName, String objectId) {
		// E.g. forObject("email", "42") gives assets/email/42/dependencies.
		return "assets/" + objectName + "/" + objectId + "/dependencies";
	}
}
