/*
 * Tests Zip2MCFile.convert on a folder of zips. A zip holding audio.mp3, time.txt and numbered
 * slides becomes a .dat with the same base name in the target folder, while a zip without those
 * files produces nothing. The .dat is then opened with MCFileDecoder to check its time points and
 * the bytes of one slide.
 */
package com.dortaro.educloud.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortaro.educloud.codec.FileDescriptorInput;
import com.dortaro.educloud.codec.microcourse.MCFileDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Zip2MCFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void zip(File zip, String... namesAndContents) throws Exception {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// Arguments come in name and content pairs, so an odd count would index past the end
			// of the array.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zos.putNextEntry(new ZipEntry(namesAndContents[i]));
				zos.write(namesAndContents[i + 1].getBytes());
			}
		}
	}

	@Test
	public void convertsCourseZipsAndSkipsOthers() throws Exception {
		File from = tmp.newFolder("zips");
		File to = tmp.newFolder("dats");
		zip(new File(from, "course.zip"), "audio.mp3", "mp3data", "time.txt", "0,900", "1.jpg", "one",
				"2.jpg", "two");
		zip(new File(from, "paper.zip"), "paper.json", "{}");

		new Zip2MCFile().convert(from.getPath(), to.getPath());

		// course.zip maps to course.dat; the zip itself is not copied across, and paper.zip yields
		// no paper.dat.
		File dat = new File(to, "course.dat");
		assertTrue(dat.exists());
		assertFalse(new File(to, "course.zip").exists());
		assertFalse(new File(to, "paper.dat").exists());
		MCFileDecoder dec = new MCFileDecoder(dat);
		dec.decode();
		assertArrayEquals(new int[] { 0, 900 }, dec.times());
		// The same copy loop MCFileUnpack runs, through CodecInputStream.
		FileDescriptorInput in = dec.get("2.jpg");
		try (InputStream is = in.getInputStream()) {
			assertArrayEquals("two".getBytes(), is.readAllBytes());
		}
		dec.close();
	}
}
