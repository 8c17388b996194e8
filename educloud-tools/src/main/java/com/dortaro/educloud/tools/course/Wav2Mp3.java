package com.dortaro.educloud.tools.course;

import de.sciss.jump3r.Main;

/**
 * WAV to MP3 through jump3r, the Java port of LAME.
 */
public class Wav2Mp3 {

	public static void writeFile(String wavFile, String mp3File) throws Exception {
		int ret = new Main().run(new String[] { "--silent", wavFile, mp3File });
		if (ret != 0) {
			throw new Exception("MP3 编码失败: " + ret);
		}
	}
}
