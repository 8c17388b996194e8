/*
 * Declares storage operations keyed by stream name: create a stream, open it as a BinaryStream for
 * reading and writing, check whether it exists, read its modification time and length, or delete
 * it.
 */
package com.dortaro.educloud.common.storage;

import com.dortaro.educloud.common.BinaryStream;

import java.text.SimpleDateFormat;

public interface BinaryStorageAdapter {
	
	/**
	 * One formatter shared by all users of the interface; its pattern goes to the millisecond, and
	 * a colon rather than a dot sets off the milliseconds.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

	boolean create(String binaryStreamName) throws Exception;
	
	/**
	 * Implementations return null when no stream of that name exists.
	 */
	BinaryStream open(String binaryStreamName) throws Exception;
	
	boolean exists(String binaryStreamName);
	
	String lastModified(String binaryStreamName);
	
	long length(String binaryStreamName);
	
	boolean delete(String binaryStreamName)throws Exception;

}
