/*
 * Runs the password grant against the stub CloudServer, which is started on a free port and
 * stopped in finally. Correct credentials give a token; a wrong password gives the OAuth2 error
 * code and leaves accessToken null.
 */
package com.dortaro.educloud.api.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortaro.educloud.api.http.HttpRequestFactory;
import com.dortaro.educloud.api.http.UrlConnectionTransport;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.cloud.CloudServer;

public class AccessTokenRequestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void passwordGrantGivesATokenOrTheError() throws Exception {
		CloudServer server = new CloudServer("teacher", "密码1", new File(tmp.getRoot(), "up"));
		int port = server.start(0);
		try {
			String endPoint = "http://localhost:" + port + "/ecdas";
			// The endpoint also serves as the redirect URI; both values are URL-encoded into the
			// query string.
			String url = OAuth2URL.getAccessTokenRequestUrl(endPoint, "tools", endPoint);
			HttpRequestFactory factory = new UrlConnectionTransport().createRequestFactory();

			AccessTokenResponse ok = AccessTokenRequest.getAccessToken(factory, url,
					OAuth2Params.getParamsByPass("teacher", "密码1"));
			assertFalse(ok.hasError);
			assertNotNull(ok.accessToken);

			// The password holds "&" and "=", and it only reaches the server as one value because
			// getParamsByPass URL-encodes it; sent raw, "x=1" would arrive as a separate form
			// field.
			AccessTokenResponse bad = AccessTokenRequest.getAccessToken(factory, url,
					OAuth2Params.getParamsByPass("teacher", "wrong&x=1"));
			assertTrue(bad.hasError);
			assertEquals("invalid_grant", bad.error);
			assertNull(bad.accessToken);
		} finally {
			server.stop();
		}
	}
}
