/*
 * Exposes a byte window of a file, starting at a given offset and spanning a given length, as an
 * InputStream. The constructor opens the file and skips to the offset. Every read and skip then
 * draws down the remaining count in last, and once that count reaches zero the read methods report
 * end of stream. available returns that remaining count.
 */
package com.dortaro.educloud.codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CodecInputStream extends InputStream {

	private FileInputStream fis = null;
	private long offset = 0;
	private long length = 0;
	private int last = 0;
	private long mark = -1;

	public CodecInputStream(File provider, long offset, long length) throws Exception {
		fis = new FileInputStream(provider);
		fis.skip(offset);
		this.offset = offset;
		this.length = length;
		// last holds the bytes still readable in the window and starts at the full length,
		// narrowed to an int.
		last = Long.valueOf(this.length).intValue();
	}

	public int read() throws IOException {
		if (last <= 0)
			return -1;
		int value = fis.read();
		last--;
		return value;
	}

	public int read(byte[] buffer) throws IOException {
		if (last <= 0)
			return -1;
		int count = fis.read(buffer);
		// When the underlying read returns at least the remaining count, the count returned is cut
		// to it and the window is marked used up. For example, 10 bytes left and 4096 read gives
		// 10.
		if (last > count) {
			last -= count;
		} else {
			count = last;
			last = 0;
		}
		return count;
	}

	public int read(byte[] buffer, int off, int len) throws IOException {
		if (last <= 0)
			return -1;
		int count = fis.read(buffer, off, len);
		if (last > count) {
			last -= count;
		} else {
			count = last;
			last = 0;
		}
		return count;
	}

	public long skip(long count) throws IOException {
		// Skipped bytes count against the window, and no skip goes past its end.
		long skipped = fis.skip(Math.min(count, last));
		last -= skipped;
		return skipped;
	}

	public int available() throws IOException {
		return last;
	}

	public void close() throws IOException {
		fis.close();
	}

}
