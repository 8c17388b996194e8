/*
 * Describes a byte range of a file as an offset and a length, and offers three ways to reach it: a
 * descriptor from a separately opened stream on the whole file, a bounded CodecInputStream over
 * the range, or the range read into a byte array. The descriptor's stream is opened on the first
 * getFD and stays open until closeFD.
 */
package com.dortaro.educloud.codec;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDescriptorInput {

	private File provider = null;
	private FileInputStream fdin = null;
	private long offset = 0;
	private long length = 0;

	public FileDescriptorInput(File provider, long offset, long length) {
		this.provider = provider;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * The descriptor's position starts at the file start, not at the offset, so callers skip to
	 * getOffset themselves, as MCFileBuilder.unpack does.
	 */
	public final FileDescriptor getFD() throws IOException {
		if (fdin == null)
			fdin = new FileInputStream(provider);
		return fdin.getFD();
	}

	public final InputStream getInputStream() throws Exception {
		return new CodecInputStream(provider, offset, length);
	}

	public final long getOffset() {
		return this.offset;
	}

	public final long getLength() {
		return this.length;
	}

	public final void closeFD() throws IOException {
		if (fdin != null)
			fdin.close();
	}

	/**
	 * Each call opens and closes its own stream, so it does not move the position of the
	 * descriptor from getFD.
	 */
	public final byte[] readAll() throws IOException {
		int len = Long.valueOf(this.length).intValue();
		byte[] buf = new byte[len];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(provider);
			fis.skip(this.offset);
			fis.read(buf);
		} finally {
			if (fis != null)
				fis.close();
		}
		return buf;
	}

}
