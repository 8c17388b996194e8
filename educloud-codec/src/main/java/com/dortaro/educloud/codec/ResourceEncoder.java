/*
 * Contract for building a packed file: inputs are collected with add, written by encode, and the
 * output released by close.
 */
package com.dortaro.educloud.codec;

import java.io.File;
import java.io.IOException;

public interface ResourceEncoder {
	public void add(String filename) throws Exception;

	public void add(File file) throws Exception;

	public void encode() throws Exception;

	public void close() throws IOException;
}
