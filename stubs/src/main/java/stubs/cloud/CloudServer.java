/*
 * Serves the OAuth2 token endpoint and the resource upload endpoint from one HttpServer on the
 * loopback address.
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the sign-in server (OAuth2 password grant at /ecdas/oauth2/token) and the resource
 * server (/ecrss/resource), which cannot be had here. One account; uploads are kept as
 * &lt;folder&gt;/&lt;resource id&gt;, written at the offset each chunk's Content-Range gives; the name, type
 * and description sent with the first chunk are printed.
 *
 * Usage: CloudServer &lt;port&gt; &lt;user&gt; &lt;password&gt; &lt;folder&gt;
 */
public class CloudServer {

	private final String user;
	private final String password;
	private final File folder;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, String> uploads = new ConcurrentHashMap<>(); // id -> md5
	private HttpServer server;

	public CloudServer(String user, String password, File folder) {
		this.user = user;
		this.password = password;
		this.folder = folder;
	}

	public int start(int port) throws IOException {
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ecdas/oauth2/token", this::token);
		server.createContext("/ecrss/resource", this::resource);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.out.println("Usage: CloudServer <port> <user> <password> <folder>");
			return;
		}
		int port = new CloudServer(args[1], args[2], new File(args[3])).start(Integer.parseInt(args[0]));
		System.out.println("Sign-in and resource stand-in on port " + port + ", uploads in " + args[3]);
	}

	private void token(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
		}
		if (!"POST".equals(ex.getRequestMethod()) || !"password".equals(form.get("grant_type"))) {
			reply(ex, 400, "{\"error\":\"unsupported_grant_type\"}");
		} else if (!user.equals(form.get("username")) || !password.equals(form.get("password"))) {
			reply(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"wrong user or password\"}");
		} else {
			// The token never expires here, though the reply gives expires_in 3600, which OAuth2
			// defines as its lifetime in seconds.
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			reply(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
		}
	}

	private void resource(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
			reply(ex, 401, "{\"success\":false,\"result\":\"invalid token\"}");
			return;
		}
		String path = ex.getRequestURI().getPath();
		if ("GET".equals(ex.getRequestMethod()) && path.equals("/ecrss/resource")) {
			String name = URLDecoder.decode(ex.getRequestHeaders().getFirst("File-Name"), "utf-8");
			String size = ex.getRequestHeaders().getFirst("File-Size");
			String id = UUID.randomUUID().toString();
			String md5 = md5(id + ":" + name + ":" + size);
			uploads.put(id, md5);
			reply(ex, 200, "{\"success\":true,\"result\":{\"id\":\"" + id + "\",\"md5\":\"" + md5
					+ "\",\"position\":0}}");
			return;
		}
		String id = path.substring(path.lastIndexOf('/') + 1);
		String range = ex.getRequestHeaders().getFirst("Content-Range");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (!"POST".equals(ex.getRequestMethod()) || !uploads.containsKey(id) || range == null) {
			reply(ex, 404, "{\"success\":false,\"result\":\"unknown resource\"}");
			return;
		}
		if (!uploads.get(id).equals(ex.getRequestHeaders().getFirst("File-Md5"))) {
			reply(ex, 400, "{\"success\":false,\"result\":\"md5 mismatch\"}");
			return;
		}
		// "start-end/total", end exclusive
		long start = Long.parseLong(range.substring(0, range.indexOf('-')));
		long end = Long.parseLong(range.substring(range.indexOf('-') + 1, range.indexOf('/')));
		if (end - start != body.length) {
			reply(ex, 400, "{\"success\":false,\"result\":\"range does not match the body\"}");
			return;
		}
		try (RandomAccessFile f = new RandomAccessFile(new File(folder, id), "rw")) {
			f.seek(start);
			f.write(body);
		}
		if (start == 0) { // what the program sent about the resource, with its first chunk
			String desc = ex.getRequestHeaders().getFirst("Description");
			System.out.println("Upload " + id + ": " + URLDecoder.decode(ex.getRequestHeaders().getFirst("File-Name"), "utf-8")
					+ " [" + ex.getRequestHeaders().getFirst("Type-Code") + "] Description: "
					+ (desc == null ? "" : URLDecoder.decode(desc, "utf-8")));
		}
		reply(ex, 200, "{\"success\":true,\"result\":{\"id\":\"" + id + "\",\"position\":" + end + "}}");
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange ex, int code, String json) throws IOException {
		byte[] out = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
