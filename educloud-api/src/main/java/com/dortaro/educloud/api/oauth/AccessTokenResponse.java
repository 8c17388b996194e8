package com.dortaro.educloud.api.oauth;

/**
 * The answer of a token request: the access token, or hasError with the OAuth2 error code.
 */
public class AccessTokenResponse {

	public boolean hasError = false;

	public String error = null;

	public String accessToken = null;
}
