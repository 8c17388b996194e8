package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * STAND-IN microphone (see StandInMixerProvider): while started it delivers a 440 Hz tone, only as
 * many frames as the clock has passed, so a recording is as long as the time it ran. Once the line
 * is closed and drained, read answers -1, which ends an AudioInputStream over it.
 */
class StandInTargetLine extends StandInLine implements TargetDataLine {

	private long delivered; // frames handed out

	StandInTargetLine(Line.Info info) {
		super(info);
	}

	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		open(format);
	}

	public void open(AudioFormat format) throws LineUnavailableException {
		if (format.getSampleSizeInBits() != 16 || format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED)
			throw new LineUnavailableException("stand-in records 16-bit signed PCM only");
		this.format = format;
		open = true;
	}

	public void open() throws LineUnavailableException {
		open(new AudioFormat(16000f, 16, 1, true, false));
	}

	public int read(byte[] b, int off, int len) {
		int frameSize = format.getFrameSize();
		int want = len / frameSize;
		long ready;
		while ((ready = clockFrames() - delivered) <= 0) {
			if (!running)
				return open ? 0 : -1;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return 0;
			}
		}
		int n = (int) Math.min(want, ready);
		for (int i = 0; i < n; i++) {
			double t = (delivered + i) / format.getFrameRate();
			short sample = (short) (Math.sin(2 * Math.PI * 440 * t) * 8000);
			for (int ch = 0; ch < format.getChannels(); ch++) {
				int p = off + i * frameSize + ch * 2;
				byte lo = (byte) sample;
				byte hi = (byte) (sample >> 8);
				b[p] = format.isBigEndian() ? hi : lo;
				b[p + 1] = format.isBigEndian() ? lo : hi;
			}
		}
		delivered += n;
		return n * frameSize;
	}
}
