package com.dortaro.educloud.api.oauth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Addresses of the OAuth2 sign-in server.
 */
public final class OAuth2URL {

	private OAuth2URL() {
	}

	/**
	 * The token endpoint under endPoint, e.g. "https://das.example/ecdas" gives
	 * "https://das.example/ecdas/oauth2/token?client_id=...&amp;redirect_uri=...".
	 */
	public static String getAccessTokenRequestUrl(String endPoint, String clientId, String callbackUrl)
			throws UnsupportedEncodingException {
		return endPoint + "/oauth2/token?client_id=" + URLEncoder.encode(clientId, "utf-8") + "&redirect_uri="
				+ URLEncoder.encode(callbackUrl, "utf-8");
	}
}
