package com.dortaro.educloud.tools.course;

import com.dortaro.educloud.tools.core.LoggerDialog;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * 课程录制 中 声音录制: records the microphone into root/&lt;num&gt;.wav on its own thread, from
 * startRecording until stopRecording. CourseRecorder makes a new recorder for every segment.
 */
public class AudioRecorder {

	private static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);

	private String outputRoot;

	private TargetDataLine line;

	private Thread worker;

	public AudioRecorder(String root) {
		this.outputRoot = root;
	}

	public void startRecording(int num) {
		try {
			line = (TargetDataLine) AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, FORMAT));
			line.open(FORMAT);
			line.start();
		} catch (Exception e) {
			LoggerDialog.logger(e, "无法打开麦克风");
			return;
		}
		final File wav = new File(outputRoot + "/" + num + ".wav");
		worker = new Thread(new Runnable() {
			public void run() {
				try {
					// Runs until the line is stopped and closed.
					AudioSystem.write(new AudioInputStream(line), AudioFileFormat.Type.WAVE, wav);
				} catch (Exception e) {
					LoggerDialog.logger(e, null);
				}
			}
		}, "audio-recorder");
		worker.start();
	}

	/**
	 * Stops the line and waits until the .wav file is written.
	 */
	public void stopRecording() {
		if (line == null)
			return;
		line.stop();
		line.close();
		try {
			worker.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
