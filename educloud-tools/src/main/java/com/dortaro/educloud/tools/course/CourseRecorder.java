/*
 * Runs a small always-on-top toolbar that records a course as audio segments plus timed
 * screenshots. Start, pause and stop move status through INIT, RUNNING, PAUSE and STOP. Each pause
 * ends the current audio segment, and the next start records a new numbered one, while fixedTime
 * collects paused time so that elapsed times leave out pauses. Screenshots are taken through
 * ScreenCapturer on key-down and key-up calls made from outside, and each is filed by its elapsed
 * time. Stop builds a course Resource with the total recorded length, hands it to the parent
 * window and resets all state for the next recording.
 */
package com.dortaro.educloud.tools.course;

import com.dortaro.educloud.tools.ResourceMaker;
import com.dortaro.educloud.tools.core.Resource;

import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * 课程录制
 */
public class CourseRecorder {
	public static int INIT = 0;// 初始化

	public static int RUNNING = 3;// 录制中

	public static int PAUSE = 5;// 暂停

	public static int STOP = 7;// 录制结束

	private JFrame frame;

	/**
	 * Point where the mouse was pressed inside the logo; dragging moves the undecorated window by
	 * the pointer's offset from it.
	 */
	private Point location;

	private boolean isDragged;

	private JLabel startLabel = new JLabel();

	private JLabel stopLabel = new JLabel();

	private JLabel timesLabel = new JLabel();

	private ResourceMaker parent = null;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

	private Timer timer = null;

	private ImageIcon pause_icon = new ImageIcon(getClass().getResource(
			"/com/dortaro/educloud/tools/images/rec_pause.png"));

	private ImageIcon start_icon = new ImageIcon(getClass().getResource(
			"/com/dortaro/educloud/tools/images/rec_start.png"));

	private String outputRoot = "works/temp";

	private int status = INIT;

	/**
	 * Number of the audio segment being recorded. It starts at 1 and goes up at each pause.
	 */
	private int audioNum = 1;

	private AudioRecorder audioRecorder = null;

	private ScreenCapturer screenRecorder = null;

	/**
	 * Wall-clock time in ms of the first start in a session; 0 means recording has not started
	 * yet.
	 */
	private long startTime = 0;

	/**
	 * Time of the last screenshot, as returned by doScreen; it stays 0 until the first start.
	 */
	private long lastTime = 0;

	/**
	 * Wall-clock time the current pause began, or 0 when not paused.
	 */
	private long pause_start_time = 0;

	/**
	 * Total paused milliseconds so far, subtracted from every elapsed time.
	 */
	private long fixedTime = 0;

	/**
	 * 课程录制
	 * 
	 * @param frame
	 */
	public CourseRecorder(ResourceMaker frame) {
		this.parent = frame;
		// updateClock's 16-hour offset reads as 00:00:00 in UTC+8 only, so the clock formats there.
		dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT+8"));
		initComponents();
		// Redraws the clock every 53 ms; the timer runs only while recording.
		timer = new Timer(53, new ClockListener());
		File file = new File(outputRoot);
		// Recordings are written under works/temp, so the folder is created before the recorders
		// use it.
		file.mkdirs();
		screenRecorder = new ScreenCapturer(outputRoot);
		audioRecorder = new AudioRecorder(outputRoot);
	}

	/**
	 * 课程录制 初始化
	 */
	private void initComponents() {
		parent.setVisible(false);
		frame = new JFrame("示例课程录制工具");
		frame.setUndecorated(true);
		frame.setSize(95, 32);
		frame.setResizable(false);
		frame.setAlwaysOnTop(true);
		int screen_width = Toolkit.getDefaultToolkit().getScreenSize().width;
		// Places the toolbar near the top-right corner, 200 px from the right edge of the screen.
		frame.setLocation(screen_width - 200, 1);
		Container root = frame.getContentPane();
		// Absolute layout, so each label is positioned by its setBounds call.
		root.setLayout(null);
		root.setBackground(Color.white);
		JLabel logoLabel = new JLabel();
		ImageIcon logo_icon = new ImageIcon(getClass().getResource(
				"/com/dortaro/educloud/tools/images/logo.png"));
		logoLabel.setIcon(logo_icon);
		logoLabel.setBounds(new Rectangle(0, 0, 32, 32));
		root.add(logoLabel);
		startLabel.setIcon(start_icon);
		startLabel.setToolTipText("开始");
		startLabel.setBounds(new Rectangle(37, 16, 16, 16));
		root.add(startLabel);
		ImageIcon stop_icon = new ImageIcon(getClass().getResource(
				"/com/dortaro/educloud/tools/images/rec_stop.png"));
		stopLabel.setToolTipText("停止");
		stopLabel.setIcon(stop_icon);
		stopLabel.setBounds(new Rectangle(74, 16, 16, 16));
		root.add(stopLabel);
		timesLabel.setBounds(new Rectangle(40, 0, 63, 16));
		timesLabel.setText("00:00:00");
		root.add(timesLabel);

		logoLabel.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				isDragged = false;
			}

			public void mousePressed(MouseEvent e) {
				location = new Point(e.getX(), e.getY());
				isDragged = true;
			}
		});
		logoLabel.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				if (isDragged) {
					Point new_point = new Point(frame.getLocation().x
							+ e.getX() - location.x, frame.getLocation().y
							+ e.getY() - location.y);
					frame.setLocation(new_point);
				}
			}
		});
		stopLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				stopAudioRecord();
			}
		});
		startLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				startOrPauseAudioRecord();
			}
		});
		// Stays hidden until show() is called.
		frame.setVisible(false);
	}

	/**
	 * 课程录制 停止后重置
	 */
	private void reset() {
		audioNum = 1;
		startTime = 0;
		lastTime = 0;
		fixedTime = 0;
		pause_start_time = 0;
		status = INIT;
		timesLabel.setText("00:00:00");
		startLabel.setIcon(start_icon);
		startLabel.setToolTipText("开始");
		screenRecorder.reset();
		audioRecorder = new AudioRecorder(outputRoot);
	}

	/**
	 * 课程录制 开始或暂停录制
	 */
	public void startOrPauseAudioRecord() {
		if (status == RUNNING) {// 已经开始，需要暂停
			pause_start_time = System.currentTimeMillis();
			timer.stop();
			audioRecorder.stopRecording();
			// The stopped recorder is replaced, so the next start records into a fresh instance
			// under the raised segment number.
			audioRecorder = new AudioRecorder(outputRoot);
			audioNum++;
			startLabel.setIcon(start_icon);
			startLabel.setToolTipText("开始");
			status = PAUSE;
		} else {// 暂停或第一次，重新开始
			if (startTime == 0) {// 第一次，开始录制
				startTime = System.currentTimeMillis();
				// The first screenshot is taken at once, and its time becomes lastTime, which
				// key-down captures require.
				lastTime = screenRecorder.doScreen(
						System.currentTimeMillis(), fixedTime);
			}
			if (pause_start_time != 0) {// 非第一次开始
				// Adds the paused span to fixedTime so that elapsed times skip pauses. For
				// example, a 3000 ms pause shifts all later offsets back by 3000. lastTime moves
				// by the same span, so the key-down capture re-files the last slide under its
				// own time point.
				long paused = System.currentTimeMillis() - pause_start_time;
				fixedTime += paused;
				lastTime += paused;
				pause_start_time = 0;
			}
			timer.start();
			audioRecorder.startRecording(audioNum);
			startLabel.setIcon(pause_icon);
			startLabel.setToolTipText("暂停");
			status = RUNNING;
		}
	}

	/**
	 * 课程录制 停止录制
	 */
	public void stopAudioRecord() {
		parent.setExtendedState(JFrame.NORMAL);
		parent.setVisible(true);
		frame.setVisible(false);

		// Stop before any start only shows the parent window again.
		if (status != INIT) {
			// Recorded length excludes paused time, and a pause still running at stop ends it.
			long end = status == PAUSE ? pause_start_time : System.currentTimeMillis();
			timer.stop();
			audioRecorder.stopRecording();
			status = STOP;
			// For example, started at 10000, stopped at 70000, with 5000 ms paused: 70000 - 10000
			// - 5000 = 55000 ms.
			long alltimes = (end - startTime - fixedTime);
			Resource res = new Resource(UUID.randomUUID().toString());
			res.setAlltime(alltimes);
			res.setType(Resource.COURSE_TYPE);
			res.setStatus(Resource.SAVED);
			parent.generateResource(res);
			reset();
		}
	}

	/**
	 * 课程录制 屏幕按键按下
	 */
	public void captureScreenKeyDown() {
		// Re-captures at the previous screenshot's time, so the image taken as a key goes down is
		// filed under the same elapsed time as the last one and overwrites that file. Needs a
		// first capture, with lastTime above 0.
		if (status == RUNNING && lastTime > 0) {
			lastTime = screenRecorder.doScreen(lastTime, fixedTime);
		}
	}

	/**
	 * 课程录制 屏幕按键按下
	 */
	public void captureScreenKeyDown(int point_x, int point_y) {
		// Presses inside the toolbar's own bounds are ignored, so using its buttons takes no
		// screenshot.
		Rectangle rectangle = frame.getBounds();
		if (!((point_x >= rectangle.x)
				& (point_x <= rectangle.x + rectangle.width)
				& (point_y >= rectangle.y) & (point_y <= rectangle.y
				+ rectangle.height))) {
			captureScreenKeyDown();
		}
	}

	/**
	 * 课程录制 屏幕按键抬起 录制
	 */
	public void captureScreenKeyUp() {
		if (status == RUNNING) {
			// While lastTime is still 0, the shot is filed at startTime, which is elapsed time 0;
			// otherwise it is filed at the current time.
			lastTime = screenRecorder.doScreen(lastTime == 0 ? startTime
					: System.currentTimeMillis(), fixedTime);
		}
	}

	/**
	 * 课程录制 屏幕按键抬起
	 */
	public void captureScreenKeyUp(int point_x, int point_y) {
		Rectangle rectangle = frame.getBounds();
		// Same toolbar-bounds check as the key-down variant.
		if (!((point_x >= rectangle.x)
				& (point_x <= rectangle.x + rectangle.width)
				& (point_y >= rectangle.y) & (point_y <= rectangle.y
				+ rectangle.height))) {
			captureScreenKeyUp();
		}
	}

	/**
	 * Clears timing for a new session and swaps the parent window for the toolbar. Status and the
	 * segment counter keep the values set at construction or by reset().
	 */
	public void show() {
		startTime = 0;
		lastTime = 0;
		fixedTime = 0;
		pause_start_time = 0;
		frame.setExtendedState(JFrame.NORMAL);
		frame.setVisible(true);
		parent.setVisible(false);
	}

	/**
	 * 课程录制 更新时钟
	 */
	private void updateClock() {
		// For example, 65000 ms elapsed plus the 16-hour offset formats as 00:01:05; times past 24
		// hours wrap around.
		long tt = (System.currentTimeMillis() - startTime - fixedTime)
				+ (16L * 60 * 60 * 1000);
		Date elapsed = new Date(tt);
		timesLabel.setText(dateFormat.format(elapsed));
		timesLabel.repaint();
	}

	/**
	 * 课程录制 时钟
	 */
	private class ClockListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			updateClock();
		}
	}
}
