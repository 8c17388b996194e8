/*
 * JUnit tests for recording and playing courses, each run against a fresh works directory and a
 * new ResourceMakerAccess. The recording tests open the recorder bar from the main frame and drive
 * it with synthetic clicks on its labels, and with key and mouse events passed through the object
 * returned by maker.hooks(). They then fill the 课程生成 dialog and check the stored Resource row,
 * time.txt, the numbered slide images, audio.wav and audio.mp3 under the resource's folder in
 * works. Other tests call generateResource with files prepared in works/temp, or build a course
 * folder by hand and operate a CoursePlayer through its private slider and button.
 */
package com.dortaro.educloud.tools.course;

import static com.dortaro.educloud.tools.SwingSupport.all;
import static com.dortaro.educloud.tools.SwingSupport.dialog;
import static com.dortaro.educloud.tools.SwingSupport.field;
import static com.dortaro.educloud.tools.SwingSupport.later;
import static com.dortaro.educloud.tools.SwingSupport.mouseClick;
import static com.dortaro.educloud.tools.SwingSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortaro.educloud.tools.ResourceMakerAccess;
import com.dortaro.educloud.tools.SwingSupport;
import com.dortaro.educloud.tools.core.DataStorage;
import com.dortaro.educloud.tools.core.Resource;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Records a course from the main window (bar, global mouse and keys) and plays one back, with the
 * sound stand-in from stubs/ as microphone and speaker.
 */
public class CourseTest {

	private ResourceMakerAccess maker;

	/**
	 * Clears the previous test's database state and files before the maker is built.
	 */
	@Before
	public void open() throws Exception {
		SwingSupport.freshWorks();
		maker = new ResourceMakerAccess();
	}

	@After
	public void close() throws Exception {
		maker.dispose();
	}

	/**
	 * Does not wait: it returns null when no showing frame has the recorder title, so a caller
	 * that uses the result fails at once.
	 */
	private static JFrame bar() throws Exception {
		return onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JFrame && w.isShowing() && "示例课程录制工具".equals(((JFrame) w).getTitle()))
					return (JFrame) w;
			return null;
		});
	}

	/**
	 * get() throws NoSuchElementException, and the test fails, when no label has that tooltip.
	 */
	private static JLabel barLabel(JFrame bar, String tip) {
		return all(bar.getContentPane(), JLabel.class).stream().filter(l -> tip.equals(l.getToolTipText()))
				.findFirst().get();
	}

	/**
	 * The event carries only a key code, with no modifiers, no timestamp and no character, on a
	 * label that is never shown.
	 */
	private static KeyEvent key(int code) {
		return new KeyEvent(new JLabel(), KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
	}

	@Test
	public void recordWithBarMouseAndKeysThenGenerate() throws Exception {
		onEdt(() -> {
			maker.frame.recordCourse();
			return null;
		});
		JFrame bar = bar();
		assertTrue(bar.isShowing());
		// While recording, the main frame is hidden and only the bar shows.
		assertFalse(maker.frame.isShowing());
		Object hooks = maker.hooks();

		mouseClick(barLabel(bar, "开始"), 1); // start by the bar
		Thread.sleep(700);
		// The prefix check only asserts that some label shows an elapsed time under ten seconds in
		// the 00:00:0x form.
		assertTrue(onEdt(() -> all(bar.getContentPane(), JLabel.class).stream()
				.anyMatch(l -> l.getText() != null && l.getText().startsWith("00:00:0"))));
		later(() -> maker.mouse(hooks, 600, 500)); // a click anywhere on screen
		Thread.sleep(300);
		later(() -> maker.key(hooks, key(116), true)); // F5 pauses
		Thread.sleep(800);
		mouseClick(barLabel(bar, "开始"), 1); // resume
		Thread.sleep(500);
		later(() -> {
			maker.key(hooks, key(KeyEvent.VK_A), true); // any other key captures a slide
			maker.key(hooks, key(KeyEvent.VK_A), false);
		});
		Thread.sleep(300);
		later(() -> maker.key(hooks, key(116), true)); // F5 pauses again
		Thread.sleep(1500);
		later(() -> maker.key(hooks, key(27), true)); // Esc stops while paused

		// The stop opens 课程生成 asynchronously, so the test polls for the dialog instead of looking
		// it up directly.
		JDialog gen = dialog("课程生成");
		AbstractButton ok = SwingSupport.button(gen.getContentPane(), "确定");
		mouseClick(ok, 1); // an empty name stays
		Thread.sleep(300);
		assertTrue(onEdt(gen::isShowing));
		// The refusal is shown in two ways: the dialog stays open, and its first label turns red.
		assertEquals(java.awt.Color.red, all(gen.getContentPane(), JLabel.class).get(0).getForeground());
		onEdt(() -> {
			all(gen.getContentPane(), JTextField.class).get(0).setText("第一课");
			all(gen.getContentPane(), JTextField.class).get(1).setText("说明");
			return null;
		});
		later(() -> maker.key(hooks, key(27), true)); // Esc in the name dialog: the recorder bar is gone
		// This read runs on the event thread after the queued Esc, so the key has already been
		// handled and the typed name must have survived it.
		assertEquals("第一课", onEdt(() -> all(gen.getContentPane(), JTextField.class).get(0).getText()));
		mouseClick(ok, 1);
		SwingSupport.closed(gen);
		later(() -> maker.key(hooks, key(116), true)); // F5 on the main window starts no recording

		// get(0) is the new course, because freshWorks left storage empty.
		Resource res = DataStorage.getInstance().loadResources().get(0);
		assertEquals("第一课", res.getName());
		assertEquals("说明", res.getDescription()); // read back from the row
		assertEquals(Resource.COURSE_TYPE, res.getType());
		assertEquals(1, onEdt(() -> maker.listSize()).intValue());
		File dir = new File("works/" + res.getId());
		// time.txt holds one comma-separated entry per slide, in the same units as the player's
		// slider position.
		String[] times = new String(Files.readAllBytes(new File(dir, "time.txt").toPath())).split(",");
		// The key-down after the resume re-files the slide taken before the pause, so no slide is added.
		assertEquals(3, times.length);
		assertEquals("0", times[0]);
		// Slides are numbered from 1 in the order of their times, and each time must be strictly
		// later than the one before it.
		for (int i = 0; i < times.length; i++) {
			assertTrue(new File(dir, (i + 1) + ".jpg").exists());
			if (i > 0)
				assertTrue(Integer.parseInt(times[i]) > Integer.parseInt(times[i - 1]));
		}
		AudioFileFormat wav = AudioSystem.getAudioFileFormat(new File(dir, "audio.wav"));
		// The frame count divided by frames per second gives the duration in seconds; for example,
		// 16000 frames at 8000 Hz is 2 s.
		double seconds = wav.getFrameLength() / wav.getFormat().getFrameRate();
		// Recording runs about 0.7 + 0.3 s before the first pause and 0.5 + 0.3 s after the
		// resume, about 1.8 s in total, against about 4.1 s of wall time. These bounds therefore
		// accept only audio that leaves out both pauses.
		assertTrue("wav " + seconds + " s, recorded without the pause", seconds > 1.2 && seconds < 2.6);
		// The stored length leaves out both pauses, the one still running at the stop too.
		assertEquals(seconds * 1000, res.getAlltime(), 500);
		// An mp3 is produced beside the wav, and works/temp must be empty once generation has
		// finished.
		assertTrue(new File(dir, "audio.mp3").length() > 0);
		assertEquals(0, new File("works/temp").list().length);
	}

	/** Generates a course from a slide in works/temp (and what a test put there), named in 课程生成. */
	private JDialog generate(String id, String name) throws Exception {
		// A single 40x30 black slide named 0.jpg; any audio has to be placed in works/temp by the
		// caller beforehand.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File("works/temp/0.jpg"));
		Resource res = new Resource(id);
		res.setType(Resource.COURSE_TYPE);
		// Queued rather than waited on, because the call leads to the 课程生成 dialog that the test
		// must then find and fill.
		later(() -> maker.frame.generateResource(res));
		JDialog gen = dialog("课程生成");
		onEdt(() -> {
			all(gen.getContentPane(), JTextField.class).get(0).setText(name);
			return null;
		});
		mouseClick(SwingSupport.button(gen.getContentPane(), "确定"), 1);
		// Returns without waiting for the dialog to close, so each caller checks whether it closes
		// or stays open with an error.
		return gen;
	}

	@Test
	public void segmentsAreJoinedInRecordingOrder() throws Exception {
		// Signed 16-bit mono little-endian at 8 kHz, so one frame is 2 bytes and the 200 bytes
		// below make 100 frames.
		AudioFormat fmt = new AudioFormat(8000f, 16, 1, true, false);
		for (int n = 1; n <= 12; n++) {
			byte[] frames = new byte[200];
			// Only the low byte of each sample is set to the segment number n, so the joined
			// stream shows which file each frame came from.
			for (int i = 0; i < 200; i += 2)
				frames[i] = (byte) n;
			// Files 1.wav to 12.wav. Joining them in text order would put 10.wav right after 1.wav
			// and fail the check below.
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(frames), fmt, 100),
					AudioFileFormat.Type.WAVE, new File("works/temp/" + n + ".wav"));
		}
		SwingSupport.closed(generate("seg", "分段"));
		byte[] joined = AudioSystem.getAudioInputStream(new File("works/seg/audio.wav")).readAllBytes();
		// 12 segments of 200 bytes each give 2400 bytes.
		assertEquals(2400, joined.length);
		// Byte i must come from segment i / 200 + 1; for example, byte 400 is the low byte of the
		// first sample of 3.wav. The odd high bytes are not checked.
		for (int i = 0; i < joined.length; i += 2)
			assertEquals(i / 200 + 1, joined[i]);
	}

	@Test
	public void generationWithoutAudioListsNothing() throws Exception {
		// No wav segment exists in works/temp, only generate's slide, so generation fails and the
		// dialog stays open.
		JDialog gen = generate("mute", "无声");
		Thread.sleep(300);
		assertTrue(onEdt(gen::isShowing)); // the error stays on the dialog until it is closed
		// WINDOW_CLOSING acts like the close box. Afterwards nothing may be listed, stored, or
		// left in works.
		later(() -> gen.dispatchEvent(new java.awt.event.WindowEvent(gen, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		SwingSupport.closed(gen);
		assertEquals(0, onEdt(() -> maker.listSize()).intValue());
		assertTrue(DataStorage.getInstance().loadResources().isEmpty());
		assertFalse(new File("works/mute").exists());
		assertEquals(0, new File("works/temp").list().length);
	}

	@Test
	public void cancelledRecordingLeavesNothing() throws Exception {
		onEdt(() -> {
			maker.frame.recordCourse();
			return null;
		});
		JFrame bar = bar();
		mouseClick(barLabel(bar, "开始"), 1);
		Thread.sleep(500);
		// Stopping with the bar's 停止 label also opens 课程生成, and 取消 there must discard the
		// temporary files.
		mouseClick(barLabel(bar, "停止"), 1);
		JDialog gen = dialog("课程生成");
		mouseClick(SwingSupport.button(gen.getContentPane(), "取消"), 1);
		SwingSupport.closed(gen);
		assertEquals(0, new File("works/temp").list().length);
		assertEquals(0, onEdt(() -> maker.listSize()).intValue());
		assertTrue(DataStorage.getInstance().loadResources().isEmpty());
	}

	@Test
	public void playerSwitchesSlidesSeeksAndRewinds() throws Exception {
		// Builds works/c1 by hand with 2 s of silence, three slide times and three images, and
		// adds no database row.
		Resource res = new Resource("c1");
		res.setName("播放");
		File dir = new File("works/c1");
		dir.mkdirs();
		AudioFormat fmt = new AudioFormat(8000f, 16, 1, true, false);
		// 8000 frames per second × 2 bytes per frame × 2 s = 32000 bytes, which is the 16000
		// frames passed below.
		byte[] silence = new byte[8000 * 2 * 2]; // 2 s
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), fmt, 16000),
				AudioFileFormat.Type.WAVE, new File(dir, "audio.wav"));
		Files.write(new File(dir, "time.txt").toPath(), "0,500,1200".getBytes());
		for (int i = 1; i <= 3; i++)
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, i + ".jpg"));

		CoursePlayer player = onEdt(() -> new CoursePlayer(res));
		assertEquals(0, (int) field(player, "imagePosition"));
		JSlider slider = field(player, "progress");
		// The slider maximum is the audio length in milliseconds: 16000 frames at 8000 Hz gives
		// 2000.
		assertEquals(2000, slider.getMaximum());

		// Seeking selects the last slide whose time is at or before the slider value: 1300 gives
		// slide 2, 499 gives 0, and 500, exactly on a boundary, gives 1.
		onEdt(() -> {
			slider.setValue(1300);
			return null;
		});
		assertEquals(2, (int) field(player, "imagePosition"));
		onEdt(() -> {
			slider.setValue(499);
			return null;
		});
		assertEquals(0, (int) field(player, "imagePosition"));
		onEdt(() -> {
			slider.setValue(500);
			return null;
		});
		assertEquals(1, (int) field(player, "imagePosition"));

		onEdt(() -> {
			slider.setValue(0);
			((JButton) field(player, "playerBtn")).doClick();
			return null;
		});
		// Play starts from 0, so after about 0.8 s the position lies between 500 and 1200 and
		// slide 1 is showing.
		Thread.sleep(800);
		assertTrue(onEdt(() -> (Boolean) field(player, "playing")));
		assertEquals(1, (int) field(player, "imagePosition"));
		Thread.sleep(1700); // past the end: the player rewinds
		assertFalse(onEdt(() -> (Boolean) field(player, "playing")));
		// Rewinding resets both the slider and the slide to the start.
		assertEquals(0, onEdt(slider::getValue).intValue());
		assertEquals(0, (int) field(player, "imagePosition"));

		// Closing the main window during playback stops the course, so the program can end.
		onEdt(() -> {
			((JButton) field(player, "playerBtn")).doClick();
			return null;
		});
		Thread.sleep(300);
		maker.dispose();
		onEdt(() -> null); // the main window's close event disposes the player; its own close event follows
		assertFalse(onEdt(() -> (Boolean) field(player, "playing")));
		// The clip no longer being active shows that the audio itself stopped, not just the
		// playing flag.
		assertFalse(onEdt(() -> ((Clip) field(player, "clip")).isActive()));
	}
}
