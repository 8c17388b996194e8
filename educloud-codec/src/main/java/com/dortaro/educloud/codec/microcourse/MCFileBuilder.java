/*
 * Converts between a directory of microcourse parts and a single packed file. pack feeds the
 * directory's audio file, times file and numbered images into MCFileEncoder. unpack runs
 * MCFileDecoder, writes the time points back as one comma-separated line, and copies each named
 * part into its own file. Both methods close their coder and streams in finally blocks.
 */
package com.dortaro.educloud.codec.microcourse;

import com.dortaro.educloud.codec.FileDescriptorInput;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

public final class MCFileBuilder {

	public static final void pack(String fromdir, String tofile) throws Exception {
		MCFileEncoder encoder = null;
		try {
			File dir = new File(fromdir);
			if (!dir.exists()) {
				throw new Exception(fromdir + "，该文件夹不存在.");
			}

			encoder = new MCFileEncoder(tofile);
			if (!fromdir.endsWith("/")) {
				fromdir += "/";
			}
			File audiofile = new File(fromdir + MCFileDescription.AUDIO_FILE);
			File timefile = new File(fromdir + MCFileDescription.TIMES_FILE);

			// Only the count of names ending in .jpg is used. The images are then taken as 1.jpg
			// through N.jpg, so with 3 matches it expects 1.jpg, 2.jpg and 3.jpg. A gap in the
			// numbering makes add throw FileNotFoundException.
			int imgNum = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File folder, String name) {
					if (name.endsWith(MCFileDescription.IMAGE_SUFFIX)) {
						return true;
					} else {
						return false;
					}
				}
			}).length;

			encoder.add(audiofile);
			encoder.add(timefile);
			// Numeric order matters because the decoder maps n.jpg to the nth offset in the index.
			for (int i = 1; i <= imgNum; i++) {
				encoder.add(fromdir + i + MCFileDescription.IMAGE_SUFFIX);
			}

			encoder.encode();

		} finally {
			if (encoder != null)
				encoder.close();
		}
	}

	public static final void unpack(String fromfile, String todir) throws Exception {
		MCFileDecoder decoder = null;
		FileOutputStream ftimesfos = null;// 时间点文件
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			File ff = new File(fromfile);
			if (!ff.exists()) {
				throw new Exception(ff + "，该文件不存在.");
			}

			decoder = new MCFileDecoder(fromfile);
			if (!todir.endsWith("/")) {
				todir += "/";
			}
			File dir = new File(todir);
			dir.mkdirs();

			decoder.decode();

			// times[0] is read without a check because decode accepts only counts of at least one
			// image, and there is one time point per image.
			int[] times = decoder.times();
			StringBuffer sb = new StringBuffer();
			sb.append(times[0]);
			for (int i = 1; i < times.length; i++) {
				sb.append(',').append(times[i]);
			}

			File ftimes = new File(todir + "/" + MCFileDescription.TIMES_FILE);
			ftimes.createNewFile();
			ftimesfos = new FileOutputStream(ftimes);
			ftimesfos.write(sb.toString().getBytes("utf-8"));
			ftimesfos.flush();

			String[] names = decoder.names();
			for (String name : names) {
				FileDescriptorInput input = decoder.get(name);

				File f = new File(todir + "/" + name);
				f.createNewFile();

				fos = new FileOutputStream(f);
				// Each get returns a new FileDescriptorInput whose descriptor stream starts at
				// position zero, hence the skip to the part's offset.
				fis = new FileInputStream(input.getFD());
				fis.skip(input.getOffset());

				byte[] buf = null;
				long lastw = input.getLength();
				// Copies in chunks of at most 4096 bytes, with the last chunk sized to what
				// remains. For example, 10000 bytes go as 4096, 4096 and 1808.
				while (lastw > 0) {
					if (lastw > 4096)
						buf = new byte[4096];
					else
						buf = new byte[Long.valueOf(lastw).intValue()];

					fis.read(buf);
					fos.write(buf);
					lastw -= buf.length;
					fos.flush();
				}
				fis.close();
				fis = null;
				fos.close();
				fos = null;
			}
		} finally {

			if (ftimesfos != null)
				ftimesfos.close();

			if (fis != null)
				fis.close();
			if (fos != null)
				fos.close();
			if (decoder != null)
				decoder.close();
		}
	}

}
