/*
 * Each getLine call builds a new, unopened line.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * STAND-IN mixer (see StandInMixerProvider): gives a TargetDataLine and a Clip, nothing else.
 */
public class StandInMixer implements Mixer {

	static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "educloud stubs",
			"Generated microphone and clock-driven speaker", "1.0") {
	};

	private static final AudioFormat ANY = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
			16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
	private static final DataLine.Info TARGET = new DataLine.Info(TargetDataLine.class, ANY);
	private static final DataLine.Info CLIP = new DataLine.Info(Clip.class, ANY);

	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { CLIP };
	}

	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[] { TARGET };
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return info.getLineClass() == Clip.class ? getSourceLineInfo() : new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return info.getLineClass() == TargetDataLine.class ? getTargetLineInfo() : new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info) {
		return info.getLineClass() == Clip.class || info.getLineClass() == TargetDataLine.class;
	}

	public Line getLine(Line.Info info) {
		if (info.getLineClass() == Clip.class)
			return new StandInClip(CLIP);
		if (info.getLineClass() == TargetDataLine.class)
			return new StandInTargetLine(TARGET);
		throw new IllegalArgumentException("unsupported line " + info);
	}

	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	/**
	 * Lines handed out are not tracked, so these stay empty even while lines are open, unlike a
	 * Mixer, which lists its open lines.
	 */
	public Line[] getSourceLines() {
		return new Line[0];
	}

	public Line[] getTargetLines() {
		return new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("no synchronization");
	}

	public void unsynchronize(Line[] lines) {
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	public void open() {
	}

	public void close() {
	}

	/**
	 * Always reports open, and open and close do nothing, unlike a javax.sound Mixer, which is
	 * closed until opened.
	 */
	public boolean isOpen() {
		return true;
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

	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}
}
