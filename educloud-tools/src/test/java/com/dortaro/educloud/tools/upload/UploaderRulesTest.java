/*
 * Runs Uploader and Communicator directly, without the window, with CloudServer for sign-in and a
 * local HttpServer in place of the resource server. The tests then read the recorded chunks in the
 * order they arrived to check the start offset, Content-Range, Type-Code and Rules.
 */
package com.dortaro.educloud.tools.upload;

import static org.junit.Assert.assertEquals;

import com.dortaro.educloud.tools.SwingSupport;
import com.dortaro.educloud.tools.core.DataStorage;
import com.dortaro.educloud.tools.core.Resource;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.cloud.CloudServer;

/**
 * The rules an upload rests on, seen from a resource server that records each chunk's headers:
 * where Uploader.run starts, Communicator's Type-Code and Content-Range, the Rules of a paper.
 */
public class UploaderRulesTest {

	private CloudServer signIn;
	private HttpServer rss;
	/**
	 * Filled from the server's handler threads, hence the lock on add, and cleared by run before
	 * each upload.
	 */
	private List<Map<String, String>> chunks = new ArrayList<>();
	private Map<String, String> configs = new HashMap<>();

	@Before
	public void start() throws Exception {
		SwingSupport.freshWorks();
		signIn = new CloudServer("teacher", "secret", new File("cloud-rules"));
		// Port 0 takes a free port; the endpoint configs below are built from the ports actually
		// bound.
		int das = signIn.start(0);
		rss = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		rss.createContext("/ecrss/resource", ex -> {
			// The GET that starts an upload gets the same reply, so a resource whose saved resId
			// and md5 are r1 and m1 counts as the same upload; GETs are not recorded.
			byte[] out = "{\"success\":true,\"result\":{\"id\":\"r1\",\"md5\":\"m1\",\"position\":0}}".getBytes();
			if ("POST".equals(ex.getRequestMethod())) {
				Map<String, String> h = new HashMap<>();
				for (String k : new String[] { "Content-Range", "Type-Code", "Rules", "File-Md5" })
					h.put(k, ex.getRequestHeaders().getFirst(k));
				h.put("bytes", String.valueOf(ex.getRequestBody().readAllBytes().length));
				synchronized (chunks) {
					chunks.add(h);
				}
			}
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		rss.start();
		configs.put("dasPointEnd", "http://localhost:" + das + "/");
		configs.put("rssPointEnd", "http://localhost:" + rss.getAddress().getPort() + "/");
		configs.put("user", "teacher");
		configs.put("passwd", "secret");
	}

	@After
	public void stop() {
		rss.stop(0);
		signIn.stop();
	}

	private void run(Resource res) {
		chunks.clear();
		DataStorage.getInstance().open(); // where the upload's outcome is saved
		// run works on this thread, so chunks is complete when it returns and the assertions can
		// read it at once.
		new Uploader(new JList<Resource>(), configs, res).run();
		DataStorage.getInstance().close();
	}

	/**
	 * With the 150000-byte image the package length L is over 128000 and chunks are 64000 bytes. A
	 * saved offset of 64000 with the same resId, md5 and length resumes at 64000-128000/L. A saved
	 * offset equal to L, or a saved length other than L, starts over at 0-64000/L.
	 */
	@Test
	public void uploadStartsAtTheSavedOffsetOnlyForTheSamePackage() throws Exception {
		Resource res = UploadTest.course("c9", 150000);
		new DataPackager(res).pack();
		int length = (int) new File("works/c9.dat").length();
		res.setResId("r1");
		res.setMd5("m1");
		res.setLength(length);
		res.setSended(64000);
		run(res);
		assertEquals("64000-128000/" + length, chunks.get(0).get("Content-Range"));
		assertEquals(Resource.UPLOADED, res.getStatus());

		res.setSended(length); // finished before: starts again
		run(res);
		assertEquals("0-64000/" + length, chunks.get(0).get("Content-Range"));

		res.setLength(length + 1); // the package changed: starts again
		res.setSended(64000);
		run(res);
		assertEquals("0-64000/" + length, chunks.get(0).get("Content-Range"));
		// The third chunk holds bytes 128000 up to L, so L - 128000 of them.
		assertEquals(String.valueOf(length - 128000), chunks.get(2).get("bytes"));
		assertEquals("COURSE", chunks.get(0).get("Type-Code"));
		assertEquals("", chunks.get(0).get("Rules"));
	}

	@Test
	public void paperChunksCarryTypeAndRules() throws Exception {
		Resource res = UploadTest.paper("p9");
		File file = new File("works/p9/paper.json");
		com.dortaro.educloud.tools.paper.model.Paper paper = new com.dortaro.educloud.tools.paper.model.Paper(
				new org.codehaus.jettison.json.JSONObject(new String(Files.readAllBytes(file.toPath()), "utf-8")));
		paper.setStartTime("2026-12-01 08:00:00");
		paper.setOverTime("one week after the final exam, on the day the school office announces");
		Files.write(file.toPath(), paper.toString().getBytes("utf-8")); // the rules take more than 200 bytes
		run(res);
		assertEquals("m1", chunks.get(0).get("File-Md5"));
		assertEquals("EXAM", chunks.get(0).get("Type-Code"));
		String json = new String(Files.readAllBytes(new File("works/p9/paper.json").toPath()), "utf-8");
		// The +8 skips the eight characters of "rules": so the expected header is all of the JSON
		// text after that key.
		assertEquals(json.substring(json.indexOf("\"rules\":") + 8), chunks.get(0).get("Rules"));
		// The whole zip goes in a single chunk, from 0 to its length.
		assertEquals("0-" + res.getLength() + "/" + res.getLength(), chunks.get(0).get("Content-Range"));

		Communicator comm = new Communicator(configs);
		comm.open();
		int[] types = { Resource.COURSE_TYPE, Resource.EVALUATION_TYPE, Resource.SURVEY_TYPE, 0 };
		String[] codes = { "COURSE", "EVALUATION", "SURVEY", "" };
		for (int i = 0; i < types.length; i++) {
			res.setType(types[i]);
			// A 64100-byte buffer sent from 64000 with 100 bytes gives Content-Range
			// 64000-64100/length; type 0 maps to an empty Type-Code.
			comm.sendResource(new byte[64100], 64000, 100, res, "");
			assertEquals(codes[i], chunks.get(chunks.size() - 1).get("Type-Code"));
			assertEquals("64000-64100/" + res.getLength(), chunks.get(chunks.size() - 1).get("Content-Range"));
		}
	}
}
