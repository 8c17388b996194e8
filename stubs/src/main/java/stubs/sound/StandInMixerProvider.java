package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN for the microphone and speaker this machine lacks: registered through
 * META-INF/services, it offers one mixer whose TargetDataLine delivers a generated tone paced by the
 * clock and whose Clip "plays" by the clock. Put the stubs jar on the class path to use it.
 */
public class StandInMixerProvider extends MixerProvider {

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { StandInMixer.INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info != StandInMixer.INFO)
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		return new StandInMixer();
	}
}
