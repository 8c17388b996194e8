/*
 * Plays back a recorded course for one resource. It loads a WAV file and a comma-separated list of
 * millisecond time points, then shows slide images in step with the audio. A Swing timer polls the
 * clip every 100 ms, moves the slider and switches to the next slide when playback reaches its
 * time point. Dragging the slider seeks the clip and finds the slide for that time by binary
 * search. Slide n, counting from 1, is read from n.jpg, so imagePosition is a zero-based index
 * into points. When the clip is no longer active, the player rewinds to the start and the first
 * slide.
 */
package com.dortaro.educloud.tools.course;

import com.dortaro.educloud.tools.core.LoggerDialog;
import com.dortaro.educloud.tools.core.Resource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CoursePlayer {
	private JFrame player;
	private Resource res;
	private ImagePanel viewPanel;
	private JButton playerBtn;
	private JSlider progress;
	private Timer timer;
	private JLabel times;
	/**
	 * Slide start times in milliseconds, read from time.txt. The binary search in
	 * resetImagePosition needs them in ascending order.
	 */
	private long[] points;
	/**
	 * Zero-based index of the shown slide in points; its file is imagePosition + 1 .jpg.
	 */
	private int imagePosition = 0;
	private Clip clip;
	private boolean playing = false;
	/**
	 * Clip length in milliseconds, also used as the slider maximum.
	 */
	private int audioLength;
	/**
	 * Last position in ms set by tick, skip or reset. The slider listener compares against it to
	 * tell user drags from the player's own updates.
	 */
	private int audioPosition = 0;

	public CoursePlayer(Resource res) {
		this.res = res;
		player = new JFrame();
		player.setTitle(res.getName());
		// Half the screen in each direction, offset by a quarter, centres the window.
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		player.setSize(dimension.width / 2, dimension.height / 2);
		player.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent evt) {
				viewPanel.scaleImage();
			}

		});
		player.setLocation(dimension.width / 4, dimension.height / 4);
		player.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Closed by its own close box or disposed with the main window: playback stops either way,
		// and the clip is closed, which frees its line and the audio it holds.
		player.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				try {
					stop();
					clip.close();
				} catch (Exception ee) {
					LoggerDialog.logger(ee, null);
				}
				player.setVisible(false);
				player.dispose();
			}
		});
		// If loading fails, the frame still opens, but it shows the error text instead of the
		// player controls.
		try {
			init();
		} catch (Exception e) {
			JPanel rootPanel = (JPanel) player.getContentPane();
			JLabel label = new JLabel();
			label.setText("Error:" + e.getMessage());
			rootPanel.add(label);
			LoggerDialog.logger(e, null);
		}
		player.setVisible(true);
	}

	private void init() throws Exception {
		// Files for the resource live under works/<id>: audio.wav, time.txt and slides 1.jpg,
		// 2.jpg and so on.
		File f = new File("works/" + res.getId() + "/audio.wav");
		File tf = new File("works/" + res.getId() + "/time.txt");
		DataInputStream reader = null;
		AudioInputStream ain = null;
		try {
			reader = new DataInputStream(new FileInputStream(tf));
			// Only the first line of time.txt is read. An empty file gives null here, and the
			// split then throws, which the constructor reports.
			String tt = reader.readLine();
			String[] tps = tt.split(",");
			points = new long[tps.length];
			for (int i = 0; i < tps.length; i++) {
				points[i] = Long.valueOf(tps[i]);
			}
			ain = AudioSystem.getAudioInputStream(f);
			DataLine.Info info = new DataLine.Info(Clip.class, ain.getFormat());
			clip = (Clip) AudioSystem.getLine(info);
			// The Clip loads the whole audio into memory, so the source stream can be closed in
			// finally.
			clip.open(ain);
		} finally {
			try {
				if (ain != null)
					ain.close();
			} catch (Exception e) {
				LoggerDialog.logger(e, null);
			}
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				LoggerDialog.logger(e, null);
			}
		}
		// Converts microseconds to milliseconds, the unit used by the slider, points and
		// audioPosition. For example, 95,500,000 µs gives 95500.
		audioLength = (int) (clip.getMicrosecondLength() / 1000);
		JPanel rootPanel = (JPanel) player.getContentPane();
		rootPanel.setLayout(new BorderLayout());
		viewPanel = new ImagePanel();
		rootPanel.add(viewPanel, BorderLayout.CENTER);
		splashImage();
		JPanel ctrlPanel = new JPanel();
		ctrlPanel.setLayout(new BorderLayout());
		playerBtn = new JButton();
		playerBtn.setIcon(new ImageIcon(getClass().getResource(
				"/com/dortaro/educloud/tools/images/rec_play.png")));
		playerBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (playing) {
					stop();
				} else {
					play();
				}
			}
		});
		// Polls playback ten times a second; play and stop start and stop it together with the
		// clip.
		timer = new Timer(100, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				tick();
			}
		});
		times = new JLabel();
		times.setText("0.0");
		progress = new JSlider();
		progress.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = progress.getValue();
				// Shows seconds with one decimal: 12345 ms gives 12 and 345 / 100 = 3, so "12.3".
				times.setText((value / 1000) + "." + (value % 1000) / 100);
				// tick, skip and reset set audioPosition to the new value before moving the
				// slider. Only a user drag therefore triggers a seek, and skip's own setValue does
				// not call skip again.
				if (value != audioPosition) {
					skip(value);
				}
			}
		});
		progress.setMinimum(0);
		progress.setValue(0);
		progress.setMaximum(audioLength);
		ctrlPanel.add(playerBtn, BorderLayout.BEFORE_LINE_BEGINS);
		ctrlPanel.add(progress, BorderLayout.CENTER);
		ctrlPanel.add(times, BorderLayout.AFTER_LINE_ENDS);
		rootPanel.add(ctrlPanel, BorderLayout.SOUTH);
	}

	public void play() {
		clip.start();
		timer.start();
		playerBtn.setIcon(new ImageIcon(getClass().getResource(
				"/com/dortaro/educloud/tools/images/rec_pause.png")));
		playing = true;
	}

	public void stop() {
		timer.stop();
		clip.stop();
		playerBtn.setIcon(new ImageIcon(getClass().getResource(
				"/com/dortaro/educloud/tools/images/rec_play.png")));
		playing = false;
	}

	/**
	 * Rewinds the clip, the slide and the slider to the start. audioPosition is zeroed first, so
	 * setting the slider to 0 does not seek again.
	 */
	public void reset() {
		stop();
		clip.setMicrosecondPosition(0);
		audioPosition = 0;
		splashImage();
		progress.setValue(0);
	}

	/**
	 * Seeks to a position in milliseconds; values below 0 or beyond the clip length are ignored.
	 */
	public void skip(int position) {
		if (position < 0 || position > audioLength)
			return;
		audioPosition = position;
		clip.setMicrosecondPosition(position * 1000L);
		progress.setValue(position);
		resetImagePosition();
	}

	/**
	 * Runs on the timer. Once the clip is no longer active, as at the end of the audio, the player
	 * rewinds.
	 */
	void tick() {
		if (clip.isActive()) {
			audioPosition = (int) (clip.getMicrosecondPosition() / 1000);
			progress.setValue(audioPosition);
			playImages();
		} else {
			reset();
		}
	}

	/**
	 * Shows the first slide and sets the index back to 0; used at startup and by reset.
	 */
	private void splashImage() {
		try {
			imagePosition = 0;
			viewPanel.loadImage("works/" + res.getId() + "/1.jpg");
			viewPanel.updateUI();
		} catch (Exception e) {
			LoggerDialog.logger(e, null);
		}
	}

	/**
	 * Advances at most one slide per tick, when the next time point is within 100 ms of the
	 * current position on either side. For example, point 5000 matches positions from 4900 to
	 * 5100.
	 */
	private void playImages() {
		try {
			if ((imagePosition + 1) >= points.length)
				return;
			long nextPoint = points[imagePosition + 1];
			if (Math.abs(nextPoint - audioPosition) <= 100) {
				imagePosition++;
				viewPanel.loadImage("works/" + res.getId() + "/"
						+ (imagePosition + 1) + ".jpg");
				viewPanel.updateUI();
			}
		} catch (Exception e) {
			LoggerDialog.logger(e, null);
		}
	}

	private void resetImagePosition() {
		try {
			// For a position between points, binarySearch returns -(insertion point) - 1, so -inx
			// - 2 is the index of the last point before it. For example, with points {0, 5000,
			// 9000} and position 7000, inx = -3, so imagePosition = 1 and 2.jpg is shown.
			int inx = Arrays.binarySearch(points, audioPosition);
			if (inx < 0) {
				imagePosition = -1 * inx - 2;
			} else {
				imagePosition = inx;
			}
			viewPanel.loadImage("works/" + res.getId() + "/"
					+ (imagePosition + 1) + ".jpg");
			viewPanel.updateUI();
		} catch (Exception e) {
			LoggerDialog.logger(e, null);
		}
	}
}
