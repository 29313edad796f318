/*
 * Runs the token exchange as an export step. It posts a grant body with HTTP Basic client
 * credentials, copies the token fields of each parsed JSON object into the session's output row,
 * and commits once. Subclasses change only the grant body.
 */
package PrivoRa;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * GetOAuthAccessToken: trades the Verifier (the code the authorization returned) for an access
 * and a refresh token, authenticated by the client id and secret.
 */
public class OAuthAccessTokenStep extends OAuthAuthorizationUrlStep {
	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		String url = elementParams.get("OAuthAccessTokenURL");
		RequestParams client = new RequestParams();
		// The Basic credential is the Base64 of the UTF-8 bytes of clientId:clientSecret; unset
		// values become empty strings through text.
		client.set("authorization", "Basic " + Base64.getEncoder()
				.encodeToString((text("OAuthClientId") + ":" + text("OAuthClientSecret")).getBytes(StandardCharsets.UTF_8)));
		// An empty or unset OAuthAccessTokenURL falls back to the built-in token endpoint.
		String response = RestRequestStep.send(client, "POST",
				StringUtils.isEmpty(url) ? "https://login.eloqua.com/auth/oauth2/token" : url, grant());
		for (JsonNode o : RestRequestStep.parse("/json", response)) {
			s.setColumnValue("OAuthAccessToken", JsonResultReader.value(o, "access_token"));
			s.setColumnValue("OAuthRefreshToken", JsonResultReader.value(o, "refresh_token"));
			s.setColumnValue("ExpiresIn", JsonResultReader.value(o, "expires_in"));
			s.setColumnValue("TokenType", JsonResultReader.value(o, "token_type"));
		}
		// One row is committed after the loop, even when the response yielded no objects.
		s.commit();
	}

	/** The token request body. */
	protected String grant() {
		return "{\"grant_type\":\"authorization_code\",\"code\":" + StringUtils.quoteJson(text("Verifier"))
				+ ",\"redirect_uri\":" + StringUtils.quoteJson(text("CallbackURL")) + "}";
	}
}
