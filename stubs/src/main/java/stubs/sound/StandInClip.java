/*
 * A Clip that makes no sound; its position only follows the clock.
 */
package stubs.sound;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;

/**
 * STAND-IN speaker (see StandInMixerProvider): the clip holds the audio's length and plays by the
 * clock; it stops being active when the position reaches the end.
 */
class StandInClip extends StandInLine implements Clip {

	private long frameLength;

	StandInClip(Line.Info info) {
		super(info);
	}

	public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
		byte[] data = stream.readAllBytes();
		open(stream.getFormat(), data, 0, data.length);
	}

	public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
		this.format = format;
		this.frameLength = bufferSize / format.getFrameSize();
		this.frames = 0;
		open = true;
	}

	public void open() throws LineUnavailableException {
		throw new LineUnavailableException("open the clip with its audio");
	}

	@Override
	protected synchronized long clockFrames() {
		long pos = super.clockFrames();
		if (pos >= frameLength && running) {
			running = false;
			frames = frameLength;
		}
		return Math.min(pos, frameLength);
	}

	@Override
	public boolean isActive() {
		clockFrames();
		return running;
	}

	@Override
	public boolean isRunning() {
		return isActive();
	}

	public int getFrameLength() {
		return (int) frameLength;
	}

	public long getMicrosecondLength() {
		return (long) (frameLength * 1e6 / format.getFrameRate());
	}

	public synchronized void setFramePosition(int frames) {
		setPosition(frames);
	}

	public synchronized void setMicrosecondPosition(long microseconds) {
		setPosition((long) (microseconds / 1e6 * format.getFrameRate()));
	}

	private synchronized void setPosition(long frame) {
		frames = Math.max(0, Math.min(frame, frameLength));
		if (running) {
			startFrame = frames;
			startNanos = System.nanoTime();
		}
	}

	public void setLoopPoints(int start, int end) {
	}

	/**
	 * Plays once whatever the count, and setLoopPoints is ignored; a javax.sound Clip repeats
	 * between its loop points count times.
	 */
	public void loop(int count) {
		start();
	}
}
