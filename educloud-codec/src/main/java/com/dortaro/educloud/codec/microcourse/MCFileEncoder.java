/*
 * Writes a packed microcourse file from one audio file, one time-point file and a list of JPEG
 * images. While status is _INIT, add sorts each input by lower-cased name into one of those three
 * roles. encode then checks that all three are present, writes the header, the time index and the
 * offset index, and copies the audio followed by the images in the order they were added. Offsets
 * are computed from file sizes before any data is copied, so no input may change size during
 * encode.
 */
package com.dortaro.educloud.codec.microcourse;

import com.dortaro.educloud.codec.CodecException;
import com.dortaro.educloud.codec.ResourceEncoder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public final class MCFileEncoder implements ResourceEncoder {

	/*
	 * 文件按顺序读取即可晓得具体方式 <br> 存储数字类型均为大端模式 <br>
	 * 文件头 <br> int 不可变的文件标识 <br> short 文件格式版本号 <br> short
	 * 文件的子版本号 <br> int 保存多少个部分 n <br>
	 * 第一次索引 时间点索引，为整数形式，共计n组，n由上面得到 <br>
	 * int 不可变的索引标识 <br> int 保存的第一个时间点T1 <br>
	 * int 保存的第@n个时间点Tn <br> 第二次索引 数据偏移量索引，共计n组，n由上面得到 <br>
	 * int 不可变的索引标识 <br> long 保存第1个部分的数据起始位置（长整型偏移量） <br>
	 * long 保存第2个部分的数据起始位置（长整型偏移量） <br>
	 * long 保存第@n个部分的数据起始位置（长整型偏移量） <br> 保存的数据内容（两个索引结束后都是数据内容） <br>
	 */
	private RandomAccessFile mcf = null;
	private File audio = null;
	private File times = null;
	/**
	 * The order of addition fixes both each image's time-point position and its slot in the offset
	 * index.
	 */
	private List<File> images = new ArrayList<File>();
	private int status = -1;

	public MCFileEncoder(String filename) throws Exception {
		this(new File(filename));
	}

	/**
	 * An existing file at this path is deleted first, so the output is written into a freshly
	 * created file.
	 */
	public MCFileEncoder(File file) throws Exception {
		if (file.exists())
			file.delete();
		file.createNewFile();
		this.mcf = new RandomAccessFile(file, "rw");
		status = MCFileDescription._INIT;

	}

	public void add(String filename) throws Exception {
		File file = new File(filename);
		add(file);
	}

	public void add(File file) throws Exception {
		// Matching uses the lower-cased name, so AUDIO.MP3 or 1.JPG are accepted too. A repeated
		// audio or time file replaces the earlier one, while each image is appended.
		String fname = file.getName().toLowerCase();
		if (status != MCFileDescription._INIT) {
			throw new CodecException("文件状态错误.");
		}
		if (!file.exists()) {
			throw new FileNotFoundException(fname + ",该文件不存在.");
		} else if (fname.equals(MCFileDescription.AUDIO_FILE)) {
			this.audio = file;
		} else if (fname.equals(MCFileDescription.TIMES_FILE)) {
			this.times = file;
		} else if (fname.endsWith(MCFileDescription.IMAGE_SUFFIX)) {
			images.add(file);
		} else {
			throw new CodecException(fname + ",该文件不符合编码要求.");
		}
	}

	public void encode() throws Exception {
		InputStream is_audio = null;
		InputStream is_image = null;
		try {
			if (status != MCFileDescription._INIT) {
				throw new CodecException("文件状态错误.");
			}
			if (images.size() == 0) {
				throw new CodecException("缺少资源文件错误.");
			}
			if (audio == null) {
				throw new CodecException("缺少音频文件错误.");
			}
			if (times == null) {
				throw new CodecException("缺少时间点文件错误.");
			}
			// If anything fails after this point, status stays _CODING and the encoder cannot be
			// used again.
			status = MCFileDescription._CODING;
			// 整个文件按顺序（文件头，索引数据，资源文件）写即可
			// 1.文件头
			int imgNum = images.size();
			// 2.索引数据所占字节数
			long index_sizes = (4 + imgNum * 4) + (4 + imgNum * 8);
			// 3.音频文件所占字节数
			long audio_sizes = audio.length();
			// 4.音频偏移量
			long audio_off = MCFileDescription.FILE_HEADER_SIZE + index_sizes;
			// 5.图片首偏移量
			long images_off = audio_off + audio_sizes;

			// 文件头
			mcf.writeInt(MCFileDescription.FILE_MAGIC);
			mcf.writeShort(MCFileDescription.FILE_FORMAT_VERSION);
			mcf.writeShort(MCFileDescription.FILE_FORMAT_SUB_VERSION);
			mcf.writeInt(imgNum);
			// 时间点
			mcf.writeInt(MCFileDescription.INDEX_MAGIC);
			// The time file is read only after the header and first marker are written, so a count
			// mismatch throws with the output file partly written.
			int[] ts = readTimes();
			if (ts.length != images.size()) {
				throw new CodecException("时间点数量与图片数量不匹配错误.");
			}
			for (int t : ts) {
				mcf.writeInt(t);
			}
			// 资源偏移量
			mcf.writeInt(MCFileDescription.INDEX_MAGIC);
			// Each offset is the previous one plus the previous image's length. For example,
			// images of 500 and 700 bytes starting at 1056 get offsets 1056 and 1556.
			long offsize = images_off;// 图片从后面开始
			for (File img : images) {
				mcf.writeLong(offsize);
				long filesize = img.length();
				offsize = offsize + filesize;
			}

			// 写音频和图片
			byte[] buf = new byte[4096];
			int r = 0;
			// The copy order, audio then images, must match the offsets just written, because the
			// decoder finds the audio only by its position between the indexes and the first
			// offset.
			is_audio = new DataInputStream(new BufferedInputStream(new FileInputStream(audio)));
			while ((r = is_audio.read(buf)) > 0) {
				mcf.write(buf, 0, r);
			}
			is_audio.close();

			for (File img : images) {
				is_image = new DataInputStream(new BufferedInputStream(new FileInputStream(img)));
				while ((r = is_image.read(buf)) > 0) {
					mcf.write(buf, 0, r);
				}
				is_image.close();
			}

			status = MCFileDescription._READY;

		} finally {
			if (is_audio != null)
				is_audio.close();
			if (is_image != null)
				is_image.close();
		}

	}

	public void close() throws IOException {
		if (mcf != null) {
			mcf.close();
		}
	}

	/**
	 * 从文件中读取时间
	 */
	private int[] readTimes() throws IOException {
		int[] times = null;
		DataInputStream reader = null;
		try {
			reader = new DataInputStream(new FileInputStream(this.times));
			String tt = reader.readLine();
			// Only the first line counts. It is split on commas, so "0,15,30" yields three time
			// points; split drops trailing empty fields, and a value with spaces makes parseInt
			// throw NumberFormatException.
			String[] tps = tt.split(",");
			times = new int[tps.length];
			for (int i = 0; i < tps.length; i++) {
				times[i] = Integer.parseInt(tps[i]);
			}
		} finally {
			if (reader != null)
				reader.close();
		}
		return times;
	}

}
