/*
 * Drives the maker's main window through ResourceMakerAccess to upload resources to one
 * CloudServer that all tests share, then checks the bytes it stored under STORE, the record
 * DataStorage saved, and the status or error the window shows. Each test starts with the right
 * password, builds its resources under works/, opens a new window and calls upload. The upload
 * ends after that call returns, so outcomes are polled with waitFor.
 */
package com.dortaro.educloud.tools.upload;

import static com.dortaro.educloud.tools.SwingSupport.later;
import static com.dortaro.educloud.tools.SwingSupport.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortaro.educloud.tools.ResourceMakerAccess;
import com.dortaro.educloud.tools.ResourceMakerTest;
import com.dortaro.educloud.tools.SwingSupport;
import com.dortaro.educloud.tools.core.DataStorage;
import com.dortaro.educloud.tools.core.Resource;
import com.dortaro.educloud.tools.paper.model.Paper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.cloud.CloudServer;

/**
 * Uploads from the main window to the sign-in and resource stand-in on the port that
 * services.properties names.
 */
public class UploadTest {

	private static CloudServer cloud;
	private static final File STORE = new File("cloud");
	private ResourceMakerAccess maker;

	@BeforeClass
	public static void startCloud() throws Exception {
		cloud = new CloudServer("teacher", "secret", STORE);
		cloud.start(8090);
	}

	@AfterClass
	public static void stopCloud() {
		cloud.stop();
	}

	@Before
	public void works() throws Exception {
		SwingSupport.freshWorks();
		account("secret");
	}

	@After
	public void close() throws Exception {
		if (maker != null)
			maker.dispose();
	}

	static void account(String passwd) {
		DataStorage storage = DataStorage.getInstance();
		storage.open();
		storage.loadConfigs();
		storage.saveConfig("user", "teacher");
		storage.saveConfig("passwd", passwd);
		storage.close();
	}

	/**
	 * Seed 7 gives the same image bytes on every run, and imageBytes sets the package size. 150000
	 * yields a .dat over 128000 bytes, which UploaderRulesTest splits into three 64000-byte
	 * chunks. 3000000 gives one large enough to pause before it finishes.
	 */
	static Resource course(String id, int imageBytes) throws Exception {
		File dir = new File("works/" + id);
		dir.mkdirs();
		Files.write(new File(dir, "audio.mp3").toPath(), "mp3".getBytes());
		Files.write(new File(dir, "time.txt").toPath(), "0,800".getBytes());
		byte[] img = new byte[imageBytes];
		new Random(7).nextBytes(img);
		Files.write(new File(dir, "1.jpg").toPath(), img);
		Files.write(new File(dir, "2.jpg").toPath(), "two".getBytes());
		return ResourceMakerTest.saved(id, Resource.COURSE_TYPE);
	}

	static Resource paper(String id) throws Exception {
		Paper paper = new Paper();
		paper.setId(id);
		paper.setName("试卷");
		paper.setType("EXAM");
		paper.setMax(100f);
		paper.setPass(60f);
		File dir = new File("works/" + id);
		dir.mkdirs();
		Files.write(new File(dir, "paper.json").toPath(), paper.toString().getBytes("utf-8"));
		Files.write(new File(dir, "1.jpg").toPath(), "cover".getBytes());
		return ResourceMakerTest.saved(id, Resource.EXAM_TYPE);
	}

	/**
	 * Selects and uploads on the event thread, then returns the window's resource at that index;
	 * tests poll this same object as its status and sent count change.
	 */
	private Resource upload(int index) throws Exception {
		later(() -> {
			maker.select(index);
			maker.frame.upload();
		});
		return onEdt(() -> maker.resource(index));
	}

	/**
	 * Reloads from DataStorage on each call, so it sees what the upload saved rather than the
	 * window's object; get throws if no resource has the id.
	 */
	private static Resource stored(String id) {
		return DataStorage.getInstance().loadResources().stream().filter(r -> r.getId().equals(id)).findFirst().get();
	}

	/**
	 * Up to 300 tries 50 ms apart, about 15 seconds; the last check fails the test if the
	 * condition never held.
	 */
	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++)
			Thread.sleep(50);
		assertTrue(done.call());
	}

	@Test
	public void courseAndPaperUploadAsDatAndZip() throws Exception {
		course("c1", 150000);
		paper("p1");
		maker = new ResourceMakerAccess();
		// Index 0 is the course, packed as works/c1.dat, and index 1 is the paper, packed as
		// works/p1.zip.
		for (int i = 0; i < 2; i++) {
			Resource res = upload(i);
			waitFor(() -> res.getStatus() == Resource.UPLOADED && stored(res.getId()).getStatus() == Resource.UPLOADED);
			File pkg = new File("works/" + res.getId() + (i == 0 ? ".dat" : ".zip"));
			assertArrayEquals(Files.readAllBytes(pkg.toPath()), Files.readAllBytes(new File(STORE, res.getResId()).toPath()));
			Resource saved = stored(res.getId());
			assertEquals(pkg.length(), saved.getSended());
			assertEquals(pkg.length(), saved.getLength());
			assertEquals(res.getResId(), saved.getResId());
			assertEquals(res.getMd5(), saved.getMd5());
		}
	}

	@Test
	public void wrongPasswordEndsInError() throws Exception {
		account("wrong");
		course("c2", 10);
		maker = new ResourceMakerAccess();
		Resource res = upload(0);
		JDialog error = SwingSupport.dialog("");
		// The sign-in error dialog is closed with its OK button before ERROR is awaited;
		// invalid_grant is what CloudServer answers for a wrong password.
		SwingSupport.click(error.getContentPane(), UIManager.getString("OptionPane.okButtonText"));
		waitFor(() -> stored("c2").getStatus() == Resource.ERROR);
		assertEquals("invalid_grant", stored("c2").getMsg());
		assertTrue(onEdt(() -> maker.describe(0)).contains("错误: invalid_grant"));
	}

	@Test
	public void pausedUploadResumesFromItsSavedOffset() throws Exception {
		course("c3", 3000000);
		maker = new ResourceMakerAccess();
		Resource res = upload(0);
		waitFor(() -> res.getSended() > 0);
		later(maker.frame::pauseUpload);
		// Waits until the saved offset matches the window's, so the next window resumes from the
		// saved record.
		waitFor(() -> stored("c3").getSended() > 0 && stored("c3").getSended() == res.getSended());
		int offset = res.getSended();
		assertTrue(offset < res.getLength());
		assertEquals(Resource.UPLOADING, stored("c3").getStatus());

		// Blank what the server holds: only a resumed upload leaves the blank part as it is.
		File held = new File(STORE, res.getResId());
		try (RandomAccessFile f = new RandomAccessFile(held, "rw")) {
			f.write(new byte[offset]);
		}
		maker.dispose();
		maker = new ResourceMakerAccess();
		Resource again = upload(0);
		waitFor(() -> again.getStatus() == Resource.UPLOADED && stored("c3").getStatus() == Resource.UPLOADED);
		byte[] pkg = Files.readAllBytes(new File("works/c3.dat").toPath());
		byte[] got = Files.readAllBytes(held.toPath());
		// With an offset of 128000, for example, the server's bytes 0 to 127999 stay zero, and
		// only bytes from 128000 on must match the package.
		assertArrayEquals(new byte[offset], Arrays.copyOf(got, offset));
		assertArrayEquals(Arrays.copyOfRange(pkg, offset, pkg.length), Arrays.copyOfRange(got, offset, got.length));
	}
}
