/*
 * Tests UrlConnectionTransport against a JDK HttpServer on a loopback port, started once for the
 * class and stopped after it. The handler echoes the method, the Authorization header and the
 * body, so each test can read back what it sent; the paths /gbk and /bad vary the charset and the
 * status.
 */
package com.dortaro.educloud.api.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortaro.educloud.api.ApiException;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UrlConnectionTransportTest {

	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the address actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes method, Authorization and body; /gbk answers in GBK, /bad with 400.
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), "utf-8");
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String reply = ex.getRequestMethod() + "|" + auth + "|" + body;
			String path = ex.getRequestURI().getPath();
			// The charset is named in Content-Type, so /gbk's bytes only decode to the same text
			// if the client reads the charset from that header.
			Charset cs = Charset.forName(path.equals("/gbk") ? "GBK" : "utf-8");
			ex.getResponseHeaders().add("Content-Type", "text/plain; charset=" + cs.name());
			byte[] out = (path.equals("/gbk") ? "中文内容" : reply).getBytes(cs);
			ex.sendResponseHeaders(path.equals("/bad") ? 400 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void requestsCarryMethodTokenAndBody() throws Exception {
		HttpTransport trans = new UrlConnectionTransport();
		// A factory made without a token sends no Authorization header, so the echo holds "null"
		// in that place.
		HttpResponse get = trans.createRequestFactory().buildGetRequest(base + "/x").execute();
		assertEquals(200, get.getResponseCode());
		assertEquals("text/plain; charset=UTF-8", get.getContentType());
		assertEquals("GET|null|", get.getContent(null));

		HttpRequestFactory secured = trans.createRequestFactory("tok1");
		assertEquals("POST|Bearer tok1|a=1", secured.buildPostRequest(base + "/x", "a=1".getBytes()).execute()
				.getContent("utf-8"));
		// With offset 2 and length 3, only "cde" of "abcdefg" is sent as the body.
		assertEquals("POST|Bearer tok1|cde", secured.buildPostRequest(base + "/x", "abcdefg".getBytes(), 2, 3,
				"application/octet-stream", "X-A", "1").execute().getContent("utf-8"));
		assertEquals("PUT|Bearer tok1|p", secured.buildPutRequest(base + "/x", "p".getBytes()).execute()
				.getContent("utf-8"));
		assertEquals("DELETE|Bearer tok1|", secured.buildDeleteRequest(base + "/x").execute().getContent("utf-8"));
	}

	@Test
	public void charsetComesFromContentTypeAndBadRequestReadsErrorStream() throws Exception {
		HttpRequestFactory f = new UrlConnectionTransport().createRequestFactory();
		assertEquals("中文内容", f.buildGetRequest(base + "/gbk").execute().getContent(null));
		// A 400 status does not throw: execute returns, and the echoed body can still be read from
		// the response.
		HttpResponse bad = f.buildPostRequest(base + "/bad", "q".getBytes()).execute();
		assertEquals(400, bad.getResponseCode());
		assertEquals("POST|null|q", bad.getContent(null));
	}

	@Test
	public void failuresCarryTheirCodes() throws Exception {
		HttpRequestFactory f = new UrlConnectionTransport().createRequestFactory();
		try {
			// An ftp URL fails while the request is built, not when it runs, and the message
			// starts with the error code.
			f.buildGetRequest("ftp://127.0.0.1/x");
			fail();
		} catch (ApiException e) {
			assertEquals(ApiException.BuildRequestException, e.getErrorCode());
			assertTrue(e.getMessage().startsWith("ecapi-0x101: "));
		}
		try {
			// Port 1 is expected to refuse the connection, so the failure comes from execute and
			// maps to ConnectionException.
			f.buildGetRequest("http://127.0.0.1:1/x").execute();
			fail();
		} catch (ApiException e) {
			assertEquals(ApiException.ConnectionException, e.getErrorCode());
		}
	}
}
