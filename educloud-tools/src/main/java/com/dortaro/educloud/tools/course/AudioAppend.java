/*
 * Joins several audio files into one WAVE file by chaining their streams end to end. The format
 * comes from the first source, and the total length is the sum of every source's frame count.
 * Failures are logged rather than thrown, and each stream that was opened is closed afterwards.
 */
package com.dortaro.educloud.tools.course;

import com.dortaro.educloud.tools.core.LoggerDialog;

import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioAppend {

	public static void append(String targetFile, File[] sources) {
		Vector<AudioInputStream> listInputs = new Vector<AudioInputStream>(
				sources.length);
		try {
			AudioFormat format = null;
			long frameLength = 0;
			for (File src : sources) {
				AudioInputStream clip = AudioSystem.getAudioInputStream(src);
				// Only the first source's format is kept. The bytes of later streams are read
				// under it without conversion.
				if (format == null) {
					format = clip.getFormat();
				}
				frameLength += clip.getFrameLength();
				listInputs.add(clip);
			}
			SequenceInputStream sequenceInputs = new SequenceInputStream(
					listInputs.elements());
			AudioInputStream appendedFiles = new AudioInputStream(
					sequenceInputs, format, frameLength);
			AudioSystem.write(appendedFiles, AudioFileFormat.Type.WAVE,
					new File(targetFile));
		} catch (Exception e) {
			LoggerDialog.logger(e, null);// Error when append audio files
		} finally {
			for (AudioInputStream input : listInputs) {
				try {
					input.close();
				} catch (IOException e) {
					LoggerDialog.logger(e, null);
				}
			}
		}

	}

}
