/*
 * Contract for reading a packed resource file: decode parses it, and names, get and times then
 * expose its parts, with titlePage as a further accessor.
 */
package com.dortaro.educloud.codec;

import java.io.IOException;

public interface ResourceDecoder {
	public FileDescriptorInput get(String name) throws CodecException;

	public String[] names() throws CodecException;

	public int[] times() throws CodecException;

	public void decode() throws CodecException;

	public byte[] titlePage() throws CodecException;

	public void close() throws IOException;
}
