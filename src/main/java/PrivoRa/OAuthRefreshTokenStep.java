/*
 * Reuses the access-token request and response handling and changes only the JSON body, to a
 * refresh-token grant with scope full.
 */
package PrivoRa;

/**
 * RefreshOAuthAccessToken: trades OAuthRefreshToken for a new access token.
 */
public class OAuthRefreshTokenStep extends OAuthAccessTokenStep {
	protected String grant() {
		return "{\"grant_type\":\"refresh_token\",\"refresh_token\":" + StringUtils.quoteJson(text("OAuthRefreshToken"))
				+ ",\"scope\":\"full\",\"redirect_uri\":" + StringUtils.quoteJson(text("CallbackURL")) + "}";
	}
}
