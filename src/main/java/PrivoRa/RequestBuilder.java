/*
 * Reads the session's connection properties and fills only the names the params lack, so values a
 * step set itself win.
 */
package PrivoRa;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Adds to a step's params what every request needs and the params lack: the REST and bulk base
 * URLs from the connection property URL, the authorization (the OAuth access token, or Basic
 * Company\User:Password) and the defaults the steps read.
 */
public final class RequestBuilder {
	private RequestBuilder() {
	}

	public static void apply(ExportSession s, RequestParams p, boolean bulk) throws ServiceException {
		Connection c = (Connection) s.lookupObject("connection");
		String url = c.getProperty("URL");
		// Only one trailing slash is trimmed, so a URL with it and one without give the same base
		// URLs.
		url = url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		String token = c.getProperty("OAuthAccessToken");
		setDefault(p, "baseUrl", url + "/api/REST/2.0/");
		if (bulk) {
			setDefault(p, "bulkUrl", url + "/api/bulk/2.0");
		}
		// The Bearer form is used only when the token is non-empty; otherwise the Base64 of the
		// UTF-8 credentials is sent as Basic.
		setDefault(p, "authorization", !StringUtils.isEmpty(token) ? "Bearer " + token : "Basic " + Base64.getEncoder().encodeToString(
				(c.getProperty("Company") + "\\" + c.getProperty("User") + ":" + c.getProperty("Password")).getBytes(StandardCharsets.UTF_8)));
		setDefault(p, "UseBulkApi", "false");
		setDefault(p, "BulkQueryTimeout", "25");
		setDefault(p, "logger", "PrivoRa");
	}

	private static void setDefault(RequestParams p, String name, String value) {
		// A name that already holds any value, even one added by a '#' append, is left alone; a
		// null default is never stored.
		if (p.count(name) == 0 && value != null) {
			p.set(name, value);
		}
	}
}
