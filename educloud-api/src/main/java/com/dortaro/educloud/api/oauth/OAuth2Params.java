package com.dortaro.educloud.api.oauth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Form bodies of OAuth2 token requests.
 */
public final class OAuth2Params {

	private OAuth2Params() {
	}

	/**
	 * The resource owner password grant: "grant_type=password&amp;username=...&amp;password=...".
	 */
	public static String getParamsByPass(String user, String passwd) throws UnsupportedEncodingException {
		return "grant_type=password&username=" + URLEncoder.encode(user == null ? "" : user, "utf-8")
				+ "&password=" + URLEncoder.encode(passwd == null ? "" : passwd, "utf-8");
	}
}
