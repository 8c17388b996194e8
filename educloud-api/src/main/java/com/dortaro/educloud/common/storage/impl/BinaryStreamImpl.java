/*
 * Implements the binary stream over a local file opened for reading and writing through a
 * RandomAccessFile. That file holds the single file pointer that seek, read and write all share.
 * Writes at the pointer overwrite existing bytes or extend the file.
 */
package com.dortaro.educloud.common.storage.impl;

import com.dortaro.educloud.common.BinaryStream;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class BinaryStreamImpl implements BinaryStream {
	
	private String name = null;
	
	RandomAccessFile fas = null;
	
	public BinaryStreamImpl(File file,String name) throws Exception{
		this.name = name;
		// Mode rw creates the file if it is absent, and the caller must call close to release the
		// handle.
		fas = new RandomAccessFile(file, "rw");
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long length() throws Exception {
		return fas.length();
	}

	@Override
	public void seek(long position) throws Exception {
		fas.seek(position);
	}

	@Override
	public int write(byte[] buf) throws Exception {
		fas.write(buf);
		return buf.length;
	}

	@Override
	public int write(byte[] buf, int off, int len) throws Exception {
		fas.write(buf, off, len);
		return len;
	}

	@Override
	public void write(InputStream in) throws Exception {
		int s = 1024*4;
		byte[] buf = new byte[s];
		int r = 0;
		// Copies in 4 KB chunks until the input returns -1 at its end.
		while((r=in.read(buf))>0){
			fas.write(buf, 0, r);
		}
	}

	@Override
	public int read(byte[] buf) throws Exception {
		return fas.read(buf);
	}

	@Override
	public void read(OutputStream out) throws Exception {
		int s = 1024*4;
		byte[] buf = new byte[s];
		int r = 0;
		while((r=fas.read(buf))>0){
			out.write(buf, 0, r);
			out.flush();
		}
	}

	@Override
	public void close() throws Exception {
		fas.close();
	}

}
