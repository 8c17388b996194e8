package com.dortaro.educloud.common;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Named random-access byte store. Reads and writes share one file pointer, so seek before
 * switching between them. The stream-copy methods start at the current pointer and run until the
 * input or this stream ends.
 */
public interface BinaryStream {

	/**
	 * Returns the abstact pathname of this binary stream.
	 * 
	 * @return
	 */
	public String getName();
	
	/**
	 * Returns the length of the binary stream, measured in bytes.
	 * 
	 * @return
	 * @throws Exception
	 */
	public long length() throws Exception;
	
	/**
	 * Set the offset, measured in bytes, from the beginning of the binary stream at which to the next read or write occurs.
	 * 
	 * @param offset zero or positive offset
	 * @throws Exception
	 */
	public void seek(long offset) throws Exception;
	
	/**
	 * Closes this binary stream and releases any associated resources.
	 * 
	 * @throws Exception
	 */
	public void close() throws Exception;
	

	/**
	 * Writes bytes from the specified byte array to this binary stream, starting at the current file pointer。
	 * 
	 * @param b
	 * @return the number of bytes written.
	 * @throws Exception
	 */
	public int write(byte[] b) throws Exception;
	
	/**
	 * Writes len bytes from the specified byte array starting at offset off to this binary stream, 
	 * starting at the current file pointer.
	 * 
	 * @param b
	 * @param off
	 * @param len
	 * @return
	 * @throws Exception
	 */
	public int write(byte[] b, int off, int len) throws Exception;
		
	/**
	 *  Copies data from input stream to this binary stream, starting at the current file pointer。
	 * 
	 * @param in
	 * @throws Exception
	 */
	public void write(InputStream in) throws Exception;
	
	/**
	 *  Reads up to b.length bytes of data from this binary stream to a byte array.
	 * 	
	 * @param b
	 * @return
	 * @throws Exception
	 */
	public int read(byte[] b) throws Exception;
	
	/**
	 * Reads data from this binary stream to output stream 
	 * 
	 * @param o
	 * @throws Exception
	 */
	public void read(OutputStream o) throws Exception;
	

}
