/*
 * Tests the course container round trip: MCFileBuilder.pack turns a folder of audio.mp3, time.txt
 * and numbered .jpg slides into one .dat file, MCFileDecoder reads it back, and
 * MCFileBuilder.unpack writes the files out again byte for byte. The encoder must refuse a course
 * missing its audio or time file, or one whose time count differs from its slide count. The
 * decoder must reject a file whose leading int was changed, allow titlePage before decode, and
 * refuse a second decode.
 */
package com.dortaro.educloud.codec.microcourse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortaro.educloud.codec.CodecException;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MCFileBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A course folder: audio.mp3, time.txt and 1..n.jpg, each with distinct bytes. */
	static File course(File dir, int images, String times) throws Exception {
		dir.mkdirs();
		Files.write(new File(dir, "audio.mp3").toPath(), "ID3-audio-bytes".getBytes());
		Files.write(new File(dir, "time.txt").toPath(), times.getBytes());
		for (int i = 1; i <= images; i++) {
			// Slide i holds "jpeg-i-" followed by i*100 x's, so every slide differs in content and
			// length; 2.jpg is "jpeg-2-" plus 200 x's.
			Files.write(new File(dir, i + ".jpg").toPath(), ("jpeg-" + i + "-" + "x".repeat(i * 100)).getBytes());
		}
		return dir;
	}

	@Test
	public void packThenUnpackGivesTheSameFiles() throws Exception {
		File src = course(tmp.newFolder("src"), 3, "0,1500,4200");
		File dat = new File(tmp.getRoot(), "c.dat");
		MCFileBuilder.pack(src.getPath(), dat.getPath());

		MCFileDecoder before = new MCFileDecoder(dat);
		// titlePage is called twice before decode and must return the bytes of 1.jpg both times,
		// so reading the title does not use up the decoder.
		assertArrayEquals(Files.readAllBytes(new File(src, "1.jpg").toPath()), before.titlePage());
		assertArrayEquals(Files.readAllBytes(new File(src, "1.jpg").toPath()), before.titlePage());
		before.decode();
		assertArrayEquals(new int[] { 0, 1500, 4200 }, before.times());
		// A window stream skipped part way ends at the window's end.
		try (java.io.InputStream in = before.get("2.jpg").getInputStream()) {
			// Skipping 5 bytes drops "jpeg-", leaving "2-" and the 200 x's, and the read stops
			// before the bytes of 3.jpg.
			in.skip(5);
			assertEquals("2-" + "x".repeat(200), new String(in.readAllBytes()));
		}
		before.close();

		File out = new File(tmp.getRoot(), "out");
		MCFileBuilder.unpack(dat.getPath(), out.getPath());
		for (String name : new String[] { "audio.mp3", "time.txt", "1.jpg", "2.jpg", "3.jpg" }) {
			assertArrayEquals(name, Files.readAllBytes(new File(src, name).toPath()),
					Files.readAllBytes(new File(out, name).toPath()));
		}

		// A fresh decoder on the same .dat after unpack shows that unpacking leaves the container
		// readable.
		MCFileDecoder after = new MCFileDecoder(dat);
		after.decode();
		assertArrayEquals(new int[] { 0, 1500, 4200 }, after.times());
		assertArrayEquals(Files.readAllBytes(new File(src, "1.jpg").toPath()), after.titlePage());
		after.close();
	}

	@Test
	public void encoderRefusesIncompleteCourses() throws Exception {
		File noAudio = course(tmp.newFolder("a"), 1, "0");
		// With the audio removed, the time file and the one slide are added by hand so that encode
		// reaches the missing-audio check.
		new File(noAudio, "audio.mp3").delete();
		MCFileEncoder enc = new MCFileEncoder(new File(tmp.getRoot(), "a.dat"));
		enc.add(new File(noAudio, "time.txt"));
		enc.add(new File(noAudio, "1.jpg"));
		assertEncodeFails(enc, "缺少音频文件错误.");

		File dir = course(tmp.newFolder("b"), 1, "0");
		enc = new MCFileEncoder(new File(tmp.getRoot(), "b.dat"));
		enc.add(new File(dir, "audio.mp3"));
		enc.add(new File(dir, "1.jpg"));
		assertEncodeFails(enc, "缺少时间点文件错误.");

		// Three time points against two slides, so pack must raise the count-mismatch message.
		dir = course(tmp.newFolder("c"), 2, "0,10,20");
		try {
			MCFileBuilder.pack(dir.getPath(), new File(tmp.getRoot(), "c.dat").getPath());
			fail();
		} catch (CodecException e) {
			assertEquals("时间点数量与图片数量不匹配错误.", e.getMessage());
		}
	}

	private static void assertEncodeFails(MCFileEncoder enc, String message) throws Exception {
		try {
			enc.encode();
			fail();
		} catch (CodecException e) {
			assertEquals(message, e.getMessage());
		} finally {
			enc.close();
		}
	}

	@Test
	public void decoderRefusesBadMagicAndDecodesOnce() throws Exception {
		File dat = new File(tmp.getRoot(), "c.dat");
		MCFileBuilder.pack(course(tmp.newFolder("src"), 2, "0,10").getPath(), dat.getPath());
		MCFileDecoder dec = new MCFileDecoder(dat);
		dec.decode();
		try {
			// A second decode on the same decoder must throw.
			dec.decode();
			fail();
		} catch (CodecException expected) {
		}
		dec.close();

		try (RandomAccessFile raf = new RandomAccessFile(dat, "rw")) {
			// Writing an int at offset 0 overwrites the first four bytes of the container, and
			// both decode and titlePage must report this as a format error.
			raf.writeInt(12345);
		}
		// Round 0 checks decode and round 1 checks titlePage, each on a new decoder that is closed
		// even when the check fails.
		for (int i = 0; i < 2; i++) {
			MCFileDecoder bad = new MCFileDecoder(dat);
			try {
				if (i == 0)
					bad.decode();
				else
					bad.titlePage();
				fail();
			} catch (CodecException e) {
				assertTrue(e.getMessage().contains("文件格式错误."));
			} finally {
				bad.close();
			}
		}
	}
}
