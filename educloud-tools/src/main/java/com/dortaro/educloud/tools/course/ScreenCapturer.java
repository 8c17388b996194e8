/*
 * Takes full-screen screenshots and writes each one as a JPEG named by its elapsed milliseconds.
 * Elapsed time is measured from the first capture time since construction or reset, minus the
 * paused time passed in. doScreen returns the time it was given, so the caller can reuse it for
 * later captures.
 */
package com.dortaro.educloud.tools.course;

import com.dortaro.educloud.tools.core.LoggerDialog;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * 课程录制 中 屏幕录制
 */
public class ScreenCapturer {
	private String outputRoot = null;
	private long startTime = 0;

	/**
	 * 课程录制 中屏幕录制
	 */
	public ScreenCapturer(String root) {
		this.outputRoot = root;
	}

	/**
	 * 课程录制 中屏幕录制 重置
	 */
	public void reset() {
		startTime = 0;
	}

	/**
	 * 课程录制 中屏幕录制 按照屏幕分辨率录制 先到内存，再保存在文件JPG中
	 */
	public long doScreen(long currentTime, long fixTime) {
		// The first call after construction or reset sets the zero point.
		if (startTime == 0) {
			startTime = currentTime;
		}
		try {
			Robot robot = new Robot();
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			BufferedImage image = robot
					.createScreenCapture(new Rectangle(0, 0, d.width, d.height));
			save2File(image, currentTime, startTime, fixTime);
		} catch (Exception e) {
			LoggerDialog.logger(e, null);// Error capture screen
		}
		return currentTime;
	}

	private void save2File(BufferedImage image, long currentTime,
			long startTime, long fixTime) throws Exception {
		// For example, with start 10000, current 25000 and 3000 paused, the file is 12000.jpg. A
		// later capture at the same position overwrites it.
		long position = (currentTime - startTime - fixTime);
		File file = new File(outputRoot + "/" + position + ".jpg");
		ImageIO.write(image, "jpg", file);
	}
}
