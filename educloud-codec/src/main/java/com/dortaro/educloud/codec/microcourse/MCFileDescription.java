/*
 * Shared constants for the packed microcourse format: the file and index markers, the version
 * numbers, the fixed part names, and the status values that the encoder and decoder step through.
 */
package com.dortaro.educloud.codec.microcourse;

public final class MCFileDescription {
	public static final String FILE_EXT =".dat";
	public static final int FILE_MAGIC =-1177087;
	public static final short FILE_FORMAT_VERSION =0x0001;
	public static final short FILE_FORMAT_SUB_VERSION =0x0000;
	/**
	 * Twelve bytes: the marker int, the two version shorts and the part-count int.
	 */
	public static final int FILE_HEADER_SIZE =12;
	public static final int INDEX_MAGIC =-1176831;
	public static final String AUDIO_FILE ="audio.mp3";
	public static final String TIMES_FILE ="time.txt";
	public static final String IMAGE_SUFFIX =".jpg";
	
	public static final int _INIT = 0;
	public static final int _CODING = 5;
	public static final int _READY = 9;

}
