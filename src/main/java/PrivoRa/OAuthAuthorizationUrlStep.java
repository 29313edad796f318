/*
 * Builds the authorization URL from element parameters without making any request. It writes the
 * URL to the URL column and commits one row; text supplies the empty-string default that the
 * subclasses also use.
 */
package PrivoRa;

/**
 * GetOAuthAuthorizationURL: the URL where the user grants the driver access (no HTTP call).
 */
public class OAuthAuthorizationUrlStep extends EloquaExportQuery implements Operation {
	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		String url = elementParams.get("OAuthAuthorizationURL");
		// Each query value is URL-encoded, and an empty or unset OAuthAuthorizationURL falls back
		// to the built-in endpoint.
		s.setColumnValue("URL", (StringUtils.isEmpty(url) ? "https://login.eloqua.com/auth/oauth2/authorize" : url)
				+ "?response_type=code&client_id=" + StringUtils.urlEncode(text("OAuthClientId")) + "&redirect_uri="
				+ StringUtils.urlEncode(text("CallbackURL")) + "&scope=full&state=" + StringUtils.urlEncode(text("State")));
		s.commit();
	}

	/** The parameter's value, or "" when it is not set. */
	protected String text(String name) {
		String v = elementParams.get(name);
		return v == null ? "" : v;
	}
}
