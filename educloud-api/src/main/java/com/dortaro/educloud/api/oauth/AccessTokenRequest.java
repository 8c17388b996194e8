package com.dortaro.educloud.api.oauth;

import com.dortaro.educloud.api.ApiException;
import com.dortaro.educloud.api.http.HttpRequestFactory;
import com.dortaro.educloud.api.http.HttpResponse;

import java.nio.charset.StandardCharsets;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Asks the sign-in server for an access token.
 */
public final class AccessTokenRequest {

	private AccessTokenRequest() {
	}

	/**
	 * Posts params (a form body, see OAuth2Params) to url and reads the JSON answer: access_token,
	 * or error (an OAuth2 error comes with status 400, which HttpRequest reads from the error stream).
	 */
	public static AccessTokenResponse getAccessToken(HttpRequestFactory factory, String url, String params)
			throws ApiException {
		HttpResponse res = factory.buildPostRequest(url, params.getBytes(StandardCharsets.UTF_8)).execute();
		String content = res.getContent("utf-8");
		AccessTokenResponse atr = new AccessTokenResponse();
		try {
			JSONObject obj = new JSONObject(content);
			if (obj.has("error")) {
				atr.hasError = true;
				atr.error = obj.getString("error");
			} else {
				atr.accessToken = obj.getString("access_token");
			}
		} catch (JSONException e) {
			throw ApiException.cause(content, ApiException.ResponseContentParseException, e);
		}
		return atr;
	}
}
