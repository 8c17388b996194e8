/*
 * Parses a packed microcourse file and serves its parts as byte ranges of that file. The
 * constructor opens the file and sets status to _INIT. decode reads the header and both indexes,
 * checks them, works out the audio range, and moves to _READY, which names, get and times require.
 * titlePage works in either state: after decode it reads 1.jpg through get, and before decode it
 * reads only enough of the header to find the first image. The audio fills the bytes between the
 * end of the indexes and the first image offset. Each image runs to the next offset, or for the
 * last image to the end of the file.
 */
package com.dortaro.educloud.codec.microcourse;

import com.dortaro.educloud.codec.CodecException;
import com.dortaro.educloud.codec.FileDescriptorInput;
import com.dortaro.educloud.codec.ResourceDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * MCFile = MicroCourseFile
 * 微课单独解码器，仅支持微课解码.
 */
public final class MCFileDecoder implements ResourceDecoder {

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
	private File mcfile = null;
	/**
	 * Moves from _INIT to _CODING to _READY. A failed decode leaves it at _CODING, so decode
	 * cannot be repeated on the same instance, and get, names and times keep throwing.
	 */
	private int status = -1;
	private int img_num;
	private int[] tps = null;
	private long[] imgs_offset = null;
	/**
	 * Taken once at construction and used both as the end of the last image and as the bound for
	 * every offset.
	 */
	private long file_size = 0;
	// 音频信息
	private long audio_offset;
	private long audio_length;

	public MCFileDecoder(String filename) throws Exception {
		this(new File(filename));
	}

	public MCFileDecoder(File file) throws Exception {
		if (!file.exists()) {
			throw new Exception("文件不存在");
		} else {
			mcfile = file;
			file_size = mcfile.length();
		}
		this.mcf = new RandomAccessFile(mcfile, "r");
		status = MCFileDescription._INIT;
	}

	public FileDescriptorInput get(String name) throws CodecException {
		if (status != MCFileDescription._READY) {
			throw new CodecException("文件状态错误.");
		}
		FileDescriptorInput fdi = null;
		if (name.equals(MCFileDescription.AUDIO_FILE)) {
			fdi = new FileDescriptorInput(mcfile, this.audio_offset, this.audio_length);
		} else if (name.endsWith(MCFileDescription.IMAGE_SUFFIX)) {
			// The sequence number is the text before the first dot, so "2.jpg" selects
			// imgs_offset[1]. A non-numeric prefix throws NumberFormatException from
			// Integer.valueOf.
			String seq = name.substring(0, name.indexOf('.'));
			int img_seq = Integer.valueOf(seq);
			if (img_seq < 1 || img_seq > this.imgs_offset.length) {
				throw new CodecException("名称不存在.");
			}
			long img_offset = this.imgs_offset[img_seq - 1];
			// With offsets {100, 250} in a 400-byte file, 1.jpg covers 100 to 250 and 2.jpg covers
			// 250 to 400, 150 bytes each.
			long img_length = (img_seq >= this.imgs_offset.length) ? this.file_size
					: this.imgs_offset[img_seq];
			img_length = img_length - img_offset;
			fdi = new FileDescriptorInput(mcfile, img_offset, img_length);
		} else {
			throw new CodecException("名称不存在.");
		}
		return fdi;
	}

	public String[] names() throws CodecException {
		if (status != MCFileDescription._READY) {
			throw new CodecException("文件状态错误.");
		}
		// Names are built from the image count rather than stored in the file: audio.mp3 first,
		// then 1.jpg to n.jpg.
		String[] nms = new String[this.img_num + 1];
		nms[0] = MCFileDescription.AUDIO_FILE;
		for (int i = 1; i < nms.length; i++) {
			nms[i] = i + MCFileDescription.IMAGE_SUFFIX;
		}
		return nms;
	}

	public int[] times() throws CodecException {
		if (status != MCFileDescription._READY) {
			throw new CodecException("文件状态错误.");
		}
		// Returns the internal array itself, so changes a caller makes to it show up in later
		// calls.
		return this.tps;
	}

	public void decode() throws CodecException {
		try {
			if (status != MCFileDescription._INIT) {
				throw new CodecException("文件状态错误.");
			}
			status = MCFileDescription._CODING;

			// The header is read from the file start, wherever titlePage left the file pointer.
			mcf.seek(0);
			int file_magic = mcf.readInt();
			// The sub-version short is read and discarded; only the major version is compared.
			int format_version = mcf.readShort();
			mcf.readShort();
			this.img_num = mcf.readInt();

			boolean magic_ok = (file_magic == MCFileDescription.FILE_MAGIC);
			boolean version_ok = (format_version == MCFileDescription.FILE_FORMAT_VERSION);

			if (magic_ok && version_ok) {
				// Rejects counts whose two indexes alone would not fit in the file, before arrays
				// of that size are allocated.
				if (!isValidImageCount(this.img_num)) {
					throw new CodecException("文件格式错误.");
				}
				// 读第一个时间点索引
				int index_magic_1 = mcf.readInt();
				if (index_magic_1 == MCFileDescription.INDEX_MAGIC) {
					// 读取每个时间点
					this.tps = new int[this.img_num];
					for (int i = 0; i < this.img_num; i++) {
						tps[i] = mcf.readInt();
					}
				} else {
					throw new CodecException("文件格式错误.");
				}

				// 读第二个索引，每个部分的起始位置
				int index_magic_2 = mcf.readInt();
				if (index_magic_2 == MCFileDescription.INDEX_MAGIC) {
					// 读取每个部分的偏移量
					this.imgs_offset = new long[this.img_num];
					for (int i = 0; i < this.img_num; i++) {
						imgs_offset[i] = mcf.readLong();
					}
				} else {
					throw new CodecException("文件格式错误.");
				}
				
				// Each index is a 4-byte marker plus 4 bytes per time point or 8 per offset. For 3
				// images that is 16 + 28 = 44 bytes, so the audio starts at 12 + 44 = 56.
				long index_sizes = (4 + this.img_num * 4L) + (4 + this.img_num * 8L);
				this.audio_offset = MCFileDescription.FILE_HEADER_SIZE + index_sizes;

				// Offsets must not decrease, must not precede the audio start and must not exceed
				// the file size, so the audio length and every image length derived in get come
				// out non-negative.
				long previous = this.audio_offset;
				for (int i = 0; i < this.img_num; i++) {
					if (imgs_offset[i] < previous || imgs_offset[i] > this.file_size) {
						throw new CodecException("文件格式错误.");
					}
					previous = imgs_offset[i];
				}
				
				this.audio_length = this.imgs_offset[0] - this.audio_offset;
				
				status = MCFileDescription._READY;
			} else {
				throw new CodecException("文件格式错误.");
			}
		} catch (Exception e) {
			throw new CodecException(e);
		}
	}

	/**
	 * Releases only the RandomAccessFile. FileDescriptorInput objects from get open their own
	 * streams on the file.
	 */
	@Override
	public void close() throws IOException {
		if (mcf != null) {
			mcf.close();
		}
	}

	@Override
	public byte[] titlePage() throws CodecException {
		byte[] pageImg =null;
		try {
			// Before decode, only the header and the first two offsets are read to pull out image
			// 1, from the file start on every call. The status stays unchanged.
			if (status == MCFileDescription._READY) {
				FileDescriptorInput fdi = get("1.jpg");
				pageImg = fdi.readAll();
			} else if(status == MCFileDescription._INIT){
				
				mcf.seek(0);
				int file_magic = mcf.readInt();
				int format_version = mcf.readShort();
				mcf.readShort();
				int imgNum  = mcf.readInt();

				boolean magic_ok = (file_magic == MCFileDescription.FILE_MAGIC);
				boolean version_ok = (format_version == MCFileDescription.FILE_FORMAT_VERSION);

				if (magic_ok && version_ok && isValidImageCount(imgNum)) {
					// 跳过时间点索引标识与时间点
					mcf.skipBytes((imgNum + 1) * 4);
					// 跳过偏移量索引标识
					mcf.skipBytes(4);
					long offset1 = mcf.readLong();
					// With a single image there is no second offset, so the image runs to the end
					// of the file, as in get.
					long offset2 = (imgNum > 1) ? mcf.readLong() : this.file_size;
					long data_start = MCFileDescription.FILE_HEADER_SIZE + (4 + imgNum * 4L) + (4 + imgNum * 8L);
					// The same ordering and bounds checks as decode, applied only to the two
					// offsets read here.
					if (offset1 < data_start || offset2 < offset1 || offset2 > this.file_size) {
						throw new CodecException("文件格式错误.");
					}
					FileDescriptorInput fdi = new FileDescriptorInput(this.mcfile,offset1, offset2 - offset1);
					pageImg = fdi.readAll();
				} else {
					throw new CodecException("文件格式错误.");
				}
			}else{
				throw new CodecException("文件状态错误.");
			}
			return pageImg;
		} catch (IOException e) {
			throw new CodecException(e);
		}
	}

	/**
	 * A count passes only if it is at least 1 and the 12-byte header, two 4-byte index markers and
	 * 12 bytes per image (4 for its time, 8 for its offset) fit in the file. The long arithmetic
	 * keeps count * 12 from overflowing.
	 */
	private boolean isValidImageCount(int count) {
		return count >= 1 && MCFileDescription.FILE_HEADER_SIZE + 8L + count * 12L <= this.file_size;
	}

}
