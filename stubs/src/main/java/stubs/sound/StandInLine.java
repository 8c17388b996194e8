/*
 * Position here is worked out from the system clock and the frame rate, not from data played or
 * captured.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

/**
 * STAND-IN line base (see StandInMixerProvider): the state both stand-in lines share. Time runs by
 * the clock from start to stop; position is kept in frames.
 */
abstract class StandInLine implements DataLine {

	protected final Line.Info info;
	protected AudioFormat format;
	protected boolean open;
	protected boolean running;
	protected long startNanos;
	protected long startFrame;
	protected long frames; // frames passed before the last start

	StandInLine(Line.Info info) {
		this.info = info;
	}

	/** Frames passed by the clock, from 0. */
	protected synchronized long clockFrames() {
		if (!running)
			return frames;
		return startFrame + (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate());
	}

	public synchronized void start() {
		if (open && !running) {
			startFrame = frames;
			startNanos = System.nanoTime();
			running = true;
		}
	}

	public synchronized void stop() {
		frames = clockFrames();
		running = false;
	}

	public synchronized void close() {
		stop();
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isActive() {
		return running;
	}

	public AudioFormat getFormat() {
		return format;
	}

	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	public long getLongFramePosition() {
		return clockFrames();
	}

	public long getMicrosecondPosition() {
		return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
	}

	public void drain() {
	}

	public void flush() {
	}

	public int getBufferSize() {
		return (int) (format.getFrameRate() * format.getFrameSize());
	}

	public int available() {
		return 0;
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line.Info getLineInfo() {
		return info;
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("no controls");
	}

	/**
	 * Listeners are dropped, so no OPEN, START, STOP or CLOSE LineEvent is ever sent, unlike
	 * javax.sound lines.
	 */
	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}
}
